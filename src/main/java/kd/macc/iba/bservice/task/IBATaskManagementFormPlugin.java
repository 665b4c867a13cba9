/*
 * Form plugin for a task-management record with a sub-task entry grid. afterBindData shows
 * fetchcount only for sync-type tasks. hyperLinkClick turns a click on a sub-task's taskname into
 * the AlgoX job detail page, taking the job id from the row or looking it up in the job-instance
 * table.
 */
package kd.macc.iba.bservice.task;

import java.util.EventObject;

import kd.bos.algox.jobclient.JobClientFactory;
import kd.bos.algox.monitor.AlgoXJobMonitorFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.faf.management.enums.TaskTypeEnum;

/**
 * 任务管理字段插件类
 */
public class IBATaskManagementFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 同步任务显示字段「获取数量」
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Visibility follows tasktype on every bind, so the field is hidden for any code other
        // than TaskTypeEnum.SYNC.
        this.getView().setVisible(
                TaskTypeEnum.SYNC.getCode().equals(dataEntity.getString("tasktype")),
                "fetchcount"
        );
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        // This registration is needed for hyperLinkClick to receive clicks from entryentity rows.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //单据体字段名
        String fieldName = hyperLinkClickEvent.getFieldName();
        //单据体行对象
        DynamicObject subTaskDy = this.getModel()
                .getEntryEntity("entryentity")
                .get(hyperLinkClickEvent.getRowIndex());
        if ("taskname".equals(fieldName)) {
            // 从子任务单据体获取单据体值
            String jobId = subTaskDy.getString("subtaskalgoid");
            // When the row has no stored job id, the sub-task uuid is looked up as jobname in
            // cbs_algox_jobinst; if neither gives an id, the click only shows a hint.
            if (StringUtils.isBlank(jobId)) {
                String uuid = subTaskDy.getString("subtaskuuid");
                if (StringUtils.isNotBlank(uuid)) {
                    // 根据子任务uuid查询算法任务实例
                    QFilter qFilter = new QFilter("jobname", QCP.equals, uuid);
                    DynamicObject jobDy = QueryServiceHelper.queryOne("cbs_algox_jobinst", "jobid", qFilter.toArray());
                    if (jobDy != null) {
                        jobId = jobDy.getString("jobid");
                    }
                }
            }
            if (StringUtils.isNotBlank(jobId)) {
                // 增加判断，是否存在job
                boolean exists = JobClientFactory.get().checkJobExists(jobId);
                if (exists) {
                    this.getView().openUrl(AlgoXJobMonitorFactory.getAlgoXJobMonitor().getJobDetailUrl(jobId));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("该任务的详情信息已被清除。",
                            "IBATaskManagementFormPlugin_0", "macc-iba-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("该计算任务不是algox任务，暂不支持跳转查看计算任务详情。",
                        "IBATaskManagementFormPlugin_1", "macc-iba-formplugin", new Object[0]));
            }
        }
    }
}

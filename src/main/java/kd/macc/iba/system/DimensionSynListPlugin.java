/*
 * Drives the dimension vector configuration list (iba_dim_vector_config) and its sync log
 * (iba_dim_vector_synlog). synvector syncs one selected configuration: it creates a knowledge
 * schema first when the record has no schema number, then starts a batch sync tagged with a fresh
 * relevance key and records the result in a log row. querysynlog opens the log list, filtered to
 * one configuration when a row is selected. delete writes a status "B" log row for every selected
 * record before the delete runs, and cancels the delete if that write fails. Log status "A" marks
 * a sync still running and blocks another sync with the same relevance, while "C" marks a sync
 * that had nothing to add.
 */
package kd.macc.iba.system;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.vector.VectorSchemaHelper;
import kd.macc.iba.faf.vector.processor.AgentDimensionVectorProcessor;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;

/**
 * 维度配置同步 列表插件
 */
public class DimensionSynListPlugin extends AbstractListPlugin {

    /**
     * Receives the errors from log writes that fail inside the separate transactions.
     */
    private static final Log log = LogFactory.getLog(DimensionSynListPlugin.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        // "billlistap" is the list control whose current selection every operation reads.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedData = billList.getSelectedRows();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        try {
            if ("synvector".equals(operateKey)) {
                // 单选 同步向量库
                if (listSelectedData.size() != 1) {
                    view.showTipNotification(ResManager.loadKDString("只能选择单行操作。",
                            "DimensionSynListPlugin_0", "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                ListSelectedRow listSelectedRow = listSelectedData.get(0);
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                // The full configuration record is loaded, because the sync both reads it and
                // later updates it.
                DynamicObject dimensionDy = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "iba_dim_vector_config");
                // 正常同步
                boolean execFlag = synvector(dimensionDy);
                if (!execFlag) {
                    args.setCancel(true);
                    return;
                }
                // On success the operation is left uncancelled. The list is refreshed and the user
                // is told the sync has started.
                view.updateView();
                view.showSuccessNotification(ResManager.loadKDString("维度信息开始同步。",
                        "DimensionSynListPlugin_1", "macc-faf-formplugin", new Object[0]));
            } else if ("querysynlog".equals(operateKey)) {
                // 单选 同步 结果 跳转
                if (listSelectedData.size() <= 1) {
                    if (listSelectedData.size() > 0) {
                        ListSelectedRow listSelectedRow = listSelectedData.get(0);
                        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                        querysynlog(primaryKeyValue);
                    } else {
                        querysynlog(null);
                    }
                } else {
                    view.showTipNotification(ResManager.loadKDString("只能选择单行操作。",
                            "DimensionSynListPlugin_0", "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } else if ("delete".equals(operateKey)) {
                // 多选 删除 写入删除日志
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
                // Only the fields copied into the log rows are queried.
                String selectProperties = "id,fieldtype,fieldproperty,vectorid,schemanumber";
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("iba_dim_vector_config",
                        selectProperties, new QFilter[]{qFilter});
                // The log rows are saved before the delete itself runs. If saving them fails, the
                // delete is cancelled with a failure tip.
                boolean flag = saveDeleteLogs(dynamicObjects);
                if (!flag) {
                    view.showTipNotification(ResManager.loadKDString("删除失败。",
                            "DimensionSynListPlugin_2", "macc-faf-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView view = this.getView();
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        try {
            // After delete_vector, the list is refreshed and a message shown only when the
            // operation result reports success.
            if ("delete_vector".equals(operateKey)) {
                boolean success = args.getOperationResult().isSuccess();
                if (success) {
                    view.updateView();
                    view.showSuccessNotification(ResManager.loadKDString("成功删除向量库。",
                            "DimensionSynListPlugin_3", "macc-faf-formplugin", new Object[0]));
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Builds one status "B" log row per record, all stamped with the same time, and saves them
     * together in a new transaction. It returns false, after logging the error, when the save
     * throws.
     */
    private boolean saveDeleteLogs(DynamicObjectCollection dynamicObjects) {
        Date date = new Date();
        List<DynamicObject> dynamicObjectList = new ArrayList<>(8);
        for (DynamicObject dimension : dynamicObjects) {
            DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("iba_dim_vector_synlog");
            logDy.set("fieldtype", dimension.getString("fieldtype"));
            logDy.set("fieldproperty", dimension.getString("fieldproperty"));
            logDy.set("schemanumber", dimension.getString("schemanumber"));
            logDy.set("synstatus", "B");
            logDy.set("createtime", date);
            // Ids are stored as strings in the log row, so a vectorid of 123 is stored as "123".
            logDy.set("vector", String.valueOf(dimension.getLong("vectorid")));
            logDy.set("dimensionid", String.valueOf(dimension.getLong("id")));
            dynamicObjectList.add(logDy);
        }
        // requiresNew gives the log rows their own transaction, separate from the delete that
        // follows.
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // The inner catch marks the rollback and rethrows, so the outer catch logs the
                // error and reports false.
                h.markRollback();
                throw e;
            }
            return true;
        } catch (Exception e) {
            log.error("deleteDimensionVector error ", e);
            return false;
        }
    }

    /**
     * Opens the sync log list in a new main tab, passing the configuration id as a custom
     * parameter even when it is null.
     */
    private void querysynlog(Object primaryKeyValue) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("iba_dim_vector_synlog");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("dimensionid", primaryKeyValue);
        if (Objects.nonNull(primaryKeyValue)) {
            ListFilterParameter filter = new ListFilterParameter();
            // The filter compares against the string form of the id, matching how dimensionid is
            // written into the log rows.
            filter.setFilter(new QFilter("dimensionid", "=", primaryKeyValue.toString()));
            showParameter.setListFilterParameter(filter);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * An existing schema number means the record is synced directly. An empty one means a schema
     * is created first.
     */
    private boolean synvector(DynamicObject dimensionDy) {
        String schemaNumber = dimensionDy.getString("schemanumber");
        boolean execFlag = false;
        if (StringUtils.isNotEmpty(schemaNumber)) {
            // 直接同步 维度同步
            execFlag = addDimensionSchemaVec(dimensionDy);
        } else {
            // 先创建 后维度同步
            execFlag = addDimensionSchemaVector(dimensionDy);
        }
        return execFlag;
    }

    /**
     * When the schema returned by createSchema has an empty schema number, a tip is shown and the
     * sync is not attempted.
     */
    private boolean addDimensionSchemaVector(DynamicObject dimensionDy) {
        // 1.先创建知识库  2.维度同步
        AgentDimensionVectorProcessor vectorProcessor = new AgentDimensionVectorProcessor();
        String schemaNumber = vectorProcessor.createSchema(dimensionDy).getSchemaNumber();
        if (StringUtils.isEmpty(schemaNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("创建知识库失败。",
                    "DimensionSynListPlugin_4", "macc-faf-formplugin", new Object[0]));
            return false;
        }
        return addDimensionSchemaVec(dimensionDy);
    }

    /**
     * Before starting, the log row tied to the record's current relevance is looked up. If that
     * row is still "A" (in progress), the request is refused.
     */
    private boolean addDimensionSchemaVec(DynamicObject dy) {
        // 已有的关联ID
        String relevance = dy.getString("relevance");
        // 如果存在，检查该关联的同步日志是否仍在同步中
        if (StringUtils.isNotEmpty(relevance)) {
            QFilter filter = new QFilter("relevance", "=", relevance);
            DynamicObject logDy = BusinessDataServiceHelper.loadSingle("iba_dim_vector_synlog",
                    "id,fieldtype,fieldproperty,synstatus,createtime,vector,dimensionid,schemanumber,fieldnumber", filter.toArray());
            if (Objects.nonNull(logDy) && "A".equals(logDy.getString("synstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("维度配置同步中，请稍后再试。",
                        "DimensionSynListPlugin_5", "macc-faf-formplugin", new Object[0]));
                return false;
            }
        }
        // The new relevance key is the first 20 characters of a random UUID, for example
        // "3f2b8c1e-9a4d-4e7b-8". The log row for this run is found by that key.
        String newRelevance = UUID.randomUUID().toString().substring(0, 20);
        String result = VectorSchemaHelper.execBatchAddKnowledge(dy, newRelevance);
        // The helper returns a string: "true" means success, "false" shows the generic failure
        // tip, and any other text is shown to the user as-is.
        if (!"true".equals(result)) {
            if (!"false".equals(result)) {
                this.getView().showTipNotification(result);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("维度配置同步失败。",
                        "DimensionSynListPlugin_6", "macc-faf-formplugin", new Object[0]));
            }
            return false;
        } else {
            // On success the configuration is set to "B", and its modify and sync times share one
            // timestamp.
            Date date = new Date();
            dy.set("synstatus", "B");
            dy.set("modifytime", date);
            dy.set("syntime", date);
            QFilter filter = new QFilter("relevance", "=", newRelevance);
            // The log row carrying the new relevance key is loaded, then filled with the
            // configuration's field, schema and id values.
            DynamicObject logDy = BusinessDataServiceHelper.loadSingle("iba_dim_vector_synlog",
                    "id,fieldtype,fieldproperty,synstatus,createtime,vector,dimensionid,schemanumber,fieldnumber,synnum", filter.toArray());
            logDy.set("fieldtype", dy.getString("fieldtype"));
            logDy.set("fieldproperty", dy.getString("fieldproperty"));
            logDy.set("synstatus", "A");
            // 没有同步数据时 状态直接置为C
            int synnum = logDy.getInt("synnum");
            // A synnum of zero or less means nothing was queued, so both the log row and the
            // configuration go straight to "C" instead of "A".
            if (synnum <= 0) {
                logDy.set("synstatus", "C");
                dy.set("synstatus", "C");
            }
            logDy.set("createtime", date);
            logDy.set("vector", String.valueOf(dy.getLong("vectorid")));
            logDy.set("dimensionid", String.valueOf(dy.getLong("id")));
            logDy.set("schemanumber", dy.getString("schemanumber"));
            logDy.set("fieldnumber", dy.getString("fieldnumber"));
            // The log row and the configuration update share one new transaction. If either fails,
            // both are rolled back and false makes the caller cancel.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(new DynamicObject[]{logDy});
                    SaveServiceHelper.update(dy);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    h.markRollback();
                    return false;
                }
                return true;
            }
        }
    }
}

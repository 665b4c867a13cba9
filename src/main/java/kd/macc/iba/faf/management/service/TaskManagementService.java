/*
 * The service on task-management records (iba_taskmanagement) that the task list dispatches to
 * as "IBATaskManagementService": queryTask finds the records a QueryTaskParam (as JSON) asks for,
 * manualFail marks tasks as failed by hand.
 */
package kd.macc.iba.faf.management.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.iba.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;
import kd.macc.iba.faf.management.enums.TaskStatusEnum;
import kd.macc.iba.faf.management.factory.TaskParamFactory;

public class TaskManagementService {

    private static final Log logger = LogFactory.getLog(TaskManagementService.class);

    public static final String ENTITY = "iba_taskmanagement";

    /**
     * The task records the query (JSON of a QueryTaskParam) selects.
     */
    public GenericServiceResult<DynamicObject[]> queryTask(String queryTaskParamJson) {
        try {
            QueryTaskParam param = (QueryTaskParam) TaskParamFactory.get(TaskOptTypeEnum.QUERY, queryTaskParamJson);
            DynamicObject[] tasks = BusinessDataServiceHelper.load(ENTITY, "id,number,name,tasktype,execstatus",
                    new QFilter[]{param.toQFilter()}, "id");
            return GenericServiceResult.success(tasks);
        } catch (RuntimeException ex) {
            logger.error("queryTask", ex);
            return GenericServiceResult.error(ex.getMessage());
        }
    }

    /**
     * Marks those tasks as failed (only to-do or running ones change); how many changed.
     */
    public GenericServiceResult<Integer> manualFail(List<Long> taskIds) {
        if (taskIds == null || taskIds.isEmpty()) {
            return GenericServiceResult.success(0);
        }
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys(ENTITY, new QFilter[]{new QFilter("id", "in", taskIds),
            new QFilter("execstatus", "in", new String[]{TaskStatusEnum.TODO.getCode(), TaskStatusEnum.PROCESSING.getCode()})}, null, -1);
        DynamicObject[] tasks = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(ENTITY));
        for (DynamicObject task : tasks) {
            task.set("execstatus", TaskStatusEnum.FAILED.getCode());
            task.set("message", ResManager.loadKDString("已手动标记为执行失败。", "TaskManagementService_0", "macc-iba-formplugin"));
            task.set("endtime", new Date());
        }
        if (tasks.length > 0) {
            SaveServiceHelper.update(tasks);
        }
        return GenericServiceResult.success(tasks.length);
    }
}

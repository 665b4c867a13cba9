/*
 * Makes the request parameter of an operation on task-management records, from its JSON when one
 * is given.
 */
package kd.macc.iba.faf.management.factory;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.macc.iba.faf.management.bo.param.request.QueryTaskParam;
import kd.macc.iba.faf.management.bo.param.request.TaskParam;
import kd.macc.iba.faf.management.enums.TaskOptTypeEnum;

public class TaskParamFactory {

    private TaskParamFactory() {
    }

    /**
     * The parameter of optType: a fresh one when json is null, else the one the JSON holds.
     */
    public static TaskParam get(TaskOptTypeEnum optType, String json) {
        Class<? extends TaskParam> type;
        switch (optType) {
            case QUERY:
            case MANUAL_FAIL:
                type = QueryTaskParam.class;
                break;
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("不支持的任务操作：%s", "TaskParamFactory_0",
                        "macc-iba-formplugin"), optType.getCode()));
        }
        TaskParam param;
        if (json == null || json.trim().isEmpty()) {
            try {
                param = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDBizException(e.getMessage());
            }
        } else {
            param = SerializationUtils.fromJsonString(json, type);
        }
        param.setOptType(optType);
        return param;
    }
}

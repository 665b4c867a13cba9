/*
 * Result codes of a scene-analysis scheme run, each with a localised message: 0 success, 1 no
 * scheme to run, 2 the bill does not exist, 3 the run failed. SceneAnalysisSchemaExecutor sets them
 * and the assistant's floating layer shows them.
 */
package kd.macc.iba.assistant.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 场景分析方案执行结果编码
 */
public enum ResultCode {

    SUCCESS("0", "执行成功", "ResultCode_0"),
    NOSCHEMA("1", "没有可执行的场景分析方案", "ResultCode_1"),
    NODATA("2", "单据不存在", "ResultCode_2"),
    ERROR("3", "执行失败", "ResultCode_3");

    private final String code;
    private final String message;
    private final String resKey;

    ResultCode(String code, String message, String resKey) {
        this.code = code;
        this.message = message;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return ResManager.loadKDString(message, resKey, "macc-iba-business");
    }
}

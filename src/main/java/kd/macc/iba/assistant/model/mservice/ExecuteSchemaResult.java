/*
 * What SceneAnalysisSchemaExecutor hands back to the assistant's floating layer: the result code,
 * its message and, per scheme run, the scheme's id, number, name, theme and data-table filters.
 */
package kd.macc.iba.assistant.model.mservice;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.macc.iba.assistant.model.ResultCode;

/**
 * 场景分析方案执行结果：结果编码、提示与每个方案的取数条件
 */
public class ExecuteSchemaResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private ResultCode result;
    private String message;
    private List<Map<String, Object>> schemas = new ArrayList<>(4);

    public ResultCode getResult() {
        return result;
    }

    public void setResult(ResultCode result) {
        this.result = result;
        if (message == null && result != null) {
            this.message = result.getMessage();
        }
    }

    public String getCode() {
        return result == null ? null : result.getCode();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Map<String, Object>> getSchemas() {
        return schemas;
    }
}

/*
 * Result of an action asked for by the index value tree's front-end control: whether it succeeded,
 * the message for the user and any data. The value-tree event actions return it and
 * FrontMessageHelper sends it back to the control.
 */
package kd.macc.iba.index.result;

import java.io.Serializable;

/**
 * 指标价值树前端动作的执行结果
 */
public class ActionEventResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;
    private Object data;

    public ActionEventResult() {
    }

    public static ActionEventResult success(Object data) {
        ActionEventResult result = new ActionEventResult();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    public static ActionEventResult fail(String message) {
        ActionEventResult result = new ActionEventResult();
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}

/*
 * A request the server sends to the index value tree's front-end control: the action code, its data
 * and the time it was made. The value-tree report builds it and FrontMessageHelper sends it.
 */
package kd.macc.iba.index.front;

import java.io.Serializable;

/**
 * 后端发往指标价值树前端控件的请求：动作编码与数据
 */
public class FrontEventRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String action;
    private Object data;
    private long timestamp;

    public FrontEventRequest() {
    }

    public static FrontEventRequest of(String action, Object data) {
        FrontEventRequest request = new FrontEventRequest();
        request.setAction(action);
        request.setData(data);
        request.setTimestamp(System.currentTimeMillis());
        return request;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}

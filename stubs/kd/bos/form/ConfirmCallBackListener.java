// Stands in for the platform's ConfirmCallBackListener: the callback id and the plug-in or operation that hears a confirm box's answer.
package kd.bos.form;

public class ConfirmCallBackListener {
    private String callBackId;
    private Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}

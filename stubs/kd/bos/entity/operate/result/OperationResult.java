// Stands in for the platform's OperationResult: the result of an operation: success, the pks it handled with their bill numbers, and its message and errors.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<String> allErrorInfo = new ArrayList<>();
    private InteractionContext interactionContext;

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

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> pkIds) {
        successPkIds.clear();
        if (pkIds != null) {
            successPkIds.addAll(pkIds);
        }
    }

    /** The bill number of each pk handled. */
    public Map<Object, String> getBillNos() {
        return billNos;
    }

    /** Records a failure message: the operation is then not a success. */
    public void addErrorInfo(String error) {
        allErrorInfo.add(error);
        success = false;
        if (message == null) {
            message = error;
        }
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failure") + " " + successPkIds + (message == null ? "" : " " + message);
    }
}

// Stands in for the platform's ParamOperationResult: the outcome of saving application parameters.
package kd.bos.entity.param;

import java.io.Serializable;

public class ParamOperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;

    public ParamOperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }
}

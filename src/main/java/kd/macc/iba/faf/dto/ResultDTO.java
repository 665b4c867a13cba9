/*
 * The outcome of importing dimensions or measures from another system, handed back by the import
 * dialogs: how many records were saved and failed, why, and whether the import broke off on an
 * exception.
 */
package kd.macc.iba.faf.dto;

import java.io.Serializable;

public class ResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private int success;
    private int failure;
    private String message;
    private boolean exceptionInterrupt;

    public ResultDTO() {
    }

    public ResultDTO(int success, int failure, String message) {
        this.success = success;
        this.failure = failure;
        this.message = message;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFailure() {
        return failure;
    }

    public void setFailure(int failure) {
        this.failure = failure;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isExceptionInterrupt() {
        return exceptionInterrupt;
    }

    public void setExceptionInterrupt(boolean exceptionInterrupt) {
        this.exceptionInterrupt = exceptionInterrupt;
    }
}

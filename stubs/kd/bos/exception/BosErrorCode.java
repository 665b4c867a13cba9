// Stands in for the platform's BosErrorCode: the platform's own error codes that the callers name.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode reportQueryError = new ErrorCode("bos.reportQueryError", "%s");

    private BosErrorCode() {
    }
}

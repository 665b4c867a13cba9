// Stands in for the platform's KDException: an unchecked exception carrying an ErrorCode.
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = null;
        this.args = new Object[0];
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /** The error code's message, its args filled in "{0}" or "%s" style. */
    static String format(ErrorCode errorCode, Object[] args) {
        if (errorCode == null) {
            return null;
        }
        String pattern = errorCode.getMessage();
        if (pattern == null || args == null || args.length == 0) {
            return pattern;
        }
        try {
            if (pattern.contains("{0")) {
                return MessageFormat.format(pattern, args);
            }
            if (pattern.contains("%")) {
                return String.format(pattern, args);
            }
        } catch (RuntimeException ex) {
            return pattern;
        }
        return pattern;
    }
}

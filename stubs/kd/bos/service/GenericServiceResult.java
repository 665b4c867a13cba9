// Stands in for the platform's GenericServiceResult: a service call's success flag, message and data.
package kd.bos.service;

import java.io.Serializable;

public class GenericServiceResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private Boolean success;
    private String message;
    private T data;

    public GenericServiceResult(Boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static <T> GenericServiceResult<T> success(T data) {
        return new GenericServiceResult<T>(Boolean.TRUE, null, data);
    }

    public static <T> GenericServiceResult<T> error(String message) {
        return new GenericServiceResult<T>(Boolean.FALSE, message, null);
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}

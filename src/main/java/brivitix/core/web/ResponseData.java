/*
 * Immutable reply made of a numeric code, a message and a payload; error builds one whose data is
 * null.
 */
package brivitix.core.web;

/**
 * 接口返回的数据.
 */
public class ResponseData<T> {
    private int code;
    private String message;
    private T data;

    public ResponseData(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> ResponseData<T> error(int code, String message) {
        return new ResponseData<>(code, message, null);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}

/*
 * Unchecked exception that pairs its message with a final integer code.
 */
package brivitix.core.web;

/**
 * 带错误码的服务异常.
 */
public class ServiceException extends RuntimeException {
    private final int code;

    public ServiceException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

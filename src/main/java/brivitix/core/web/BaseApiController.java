/*
 * Base for API controllers that turns exceptions into ResponseData error bodies, sent with HTTP
 * status 200. A ServiceException keeps its own code and an AssertException maps to 400. Any other
 * runtime exception has its cause chain searched for one of those two classes, and falls back to
 * 500 with its own message when none is found.
 */
package brivitix.core.web;

import brivitix.core.assertion.AssertException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * 控制器基类.
 */
public class BaseApiController {

    /**
     * Keys are exact classes compared with getClass, so a subclass of either exception does not
     * match. Each value builds the error body for its class.
     */
    private Map<Class<?>, Function<Throwable, ResponseData<String>>> specialExceptionMap =
            new HashMap<Class<?>, Function<Throwable, ResponseData<String>>>() {
                {
                    put(ServiceException.class, throwable ->
                            ResponseData.error(((ServiceException) throwable).getCode(), throwable.getMessage()));
                    put(AssertException.class, throwable ->
                            ResponseData.error(400, throwable.getMessage()));
                }
            };

    /**
     * 服务异常处理.
     * @param e 异常
     * @return 结果
     */
    @ExceptionHandler(ServiceException.class)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseData<String> handleServiceException(ServiceException e) {
        return ResponseData.error(e.getCode(), e.getMessage());
    }

    /**
     * 断言异常控制器.
     * @param e 异常
     * @return 结果
     */
    @ExceptionHandler(AssertException.class)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseData<String> handleAssertException(AssertException e) {
        e.printStackTrace();
        return ResponseData.error(400, e.getMessage());
    }

    /**
     * Runtime 异常处理.
     * @param e 异常
     * @return 结果
     */
    @ExceptionHandler(RuntimeException.class)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public ResponseData<String> handleRuntimeException(RuntimeException e) {
        // Spring picks the handler closest to the thrown type, so this one receives the runtime
        // exceptions the handlers above do not take, including ones that wrap them. For example, a
        // RuntimeException whose cause is a ServiceException with code 1001 yields error 1001 with
        // the cause's message.
        e.printStackTrace();
        Throwable throwable = findSpecialException(e);
        if (throwable != null) {
            return specialExceptionMap.get(throwable.getClass()).apply(throwable);
        } else {
            return ResponseData.error(500, e.getMessage());
        }

    }

    /**
     * Walks from the given throwable down through its causes, printing each level's stack trace.
     * It returns the first throwable whose class is a map key, or null at the end of the chain.
     */
    private Throwable findSpecialException(Throwable throwable) {
        if (throwable == null) {
            return null;
        } else {
            throwable.printStackTrace();
            if (specialExceptionMap.keySet().contains(throwable.getClass())) {
                return throwable;
            } else {
                return findSpecialException(throwable.getCause());
            }
        }
    }
}

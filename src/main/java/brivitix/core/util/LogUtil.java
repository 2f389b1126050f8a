/*
 * Logs a throwable at error level, with its message and stack trace, through one shared logger.
 */
package brivitix.core.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogUtil {
    private static final Log log = LogFactory.getLog(LogUtil.class);

    /**
     * 记录异常及其堆栈.
     */
    public static void error(Throwable throwable) {
        log.error(throwable.getMessage(), throwable);
    }
}

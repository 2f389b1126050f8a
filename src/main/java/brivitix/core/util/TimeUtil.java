/*
 * Converts between the current time, epoch milliseconds, formatted strings and LocalDateTime,
 * always using the JVM default time zone.
 */
package brivitix.core.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class TimeUtil {
    /**
     * 获取当前时间.
     */
    public static Timestamp currentTimestamp() {
        return Timestamp.from(Instant.now());
    }

    /**
     * 获取今天的时间.
     */
    public static Timestamp today() {
        // Midnight at the start of the current day in the default zone.
        return Timestamp.valueOf(LocalDate.now().atStartOfDay());
    }

    /**
     * 将长整型转化为具体时间.
     */
    public static String longToString(long timestamp, String format) {
        // Builds a new SimpleDateFormat on every call, so no formatter is shared between threads.
        // The format argument is a SimpleDateFormat pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(new Timestamp(timestamp));
    }

    /**
     * LocalDateTime 转 long.
     */
    public static long getLongFromLocalDateTime(LocalDateTime dateTime) {
        // Treats the LocalDateTime as wall time in the default zone. getLocalDateTimeFromLong
        // reverses the conversion.
        return Timestamp.valueOf(dateTime).getTime();
    }

    /**
     * long 转 LocalDateTime.
     */
    public static LocalDateTime getLocalDateTimeFromLong(long time) {
        return new Timestamp(time).toLocalDateTime();
    }
}

package com.huawei.cdc.common.util;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/**
 * HeartbeatUtils.
 * 
 * 
 */
public class HeartbeatUtils {

    /**
     * Get string from Object.
     * 
     * @param object object.
     * @return string
     */
    public static String valueOf(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof LocalDateTime) {
            // Formatted as "yyyy-MM-dd HH:mm:ss".
            return ((LocalDateTime) object).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }
        return String.valueOf(object);
    }

    /**
     * Get DateTime from string.
     * 
     * @param timestamp timestamp.
     * @return localDateTimes
     */
    public static LocalDateTime getDateTime(String timestamp) {
        // Input is epoch milliseconds as decimal text, converted in the JVM default zone.
        // Non-numeric text throws NumberFormatException.
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(timestamp)), TimeZone.getDefault().toZoneId());
    }
}

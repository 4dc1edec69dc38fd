package com.huawei.cdc.metadata.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;

/**
 * Turns the time-range texts of the REST queries into LocalDateTime bounds for the metadata
 * queries.
 */
public final class DateTimeUtil {

    /**
     * Same layout the endpoint validator accepts: yyyy-MM-dd, optionally followed by a space, '-'
     * or 'T' and HH:mm[:ss][.SSS]. A bare date means the start of that day.
     */
    private static final DateTimeFormatter FORMATTER = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd[[ ]['-']['T']HH:mm[:ss][.SSS]]")
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .toFormatter();

    private DateTimeUtil() {
    }

    public static LocalDateTime converttoDatetime(String dateTime) {
        return LocalDateTime.parse(dateTime.trim(), FORMATTER);
    }
}

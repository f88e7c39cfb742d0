package com.sydadex.fastfield.utility;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Reads the ISO 8601 text that date fields store, e.g. "2024-03-05T14:30:00.000-05:00".
 */
public class ISO8601Parser {

    /**
     * The time of day in the device's time zone as "HH:mm", e.g. "14:30".
     */
    public static String parse24Hours(String iso) {
        DateTime dateTime = ISODateTimeFormat.dateTimeParser().parseDateTime(iso);
        return DateTimeFormat.forPattern("HH:mm").print(dateTime);
    }

    /**
     * The calendar date of the text's leading "yyyy-MM-dd", at midnight local time.
     */
    public static Calendar dateOnly(String iso) {
        String[] parts = iso.trim().substring(0, 10).split("-");
        return new GregorianCalendar(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
    }
}

package com.welmelin.android.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the app.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * How many calendar days lie between the date and today, in the default time zone: 0 for
     * today, 1 for yesterday, a negative number for a day still to come.
     */
    public static long daysDiffFromCurrentDate(Date date) {
        return (startOfDay(new Date()) - startOfDay(date)) / (24L * 60 * 60 * 1000);
    }

    /** Midnight of the date's day, shifted by the zone offset so days divide evenly. */
    private static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET)
                + calendar.get(Calendar.DST_OFFSET);
    }
}

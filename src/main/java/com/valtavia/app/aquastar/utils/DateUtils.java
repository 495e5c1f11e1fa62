package com.valtavia.app.aquastar.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.nio.ByteBuffer;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times in seconds. The device clock counts local time from the Unix epoch, so a device time is
 * Unix time plus timeShift().
 */
public class DateUtils {
    // 07:00, the default watering start
    private static final long DEFAULT_INTERVAL_TIME = 7 * 3600;

    /**
     * Seconds from Unix time to the device clock: the local zone's offset now.
     */
    public static long timeShift() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
    }

    /**
     * Now on the device clock.
     */
    public static long getCurTime() {
        return System.currentTimeMillis() / 1000L + timeShift();
    }

    public static byte[] getCurTimeInBytes() {
        return getTimeInBytes((int) getCurTime());
    }

    /**
     * Today's hour:minute on the device clock.
     */
    public static long getTime(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000L + timeShift();
    }

    /**
     * A 4-byte device-clock time as text. It already holds local time, so it is formatted in UTC.
     */
    public static String getTime(byte[] time) {
        if (time == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(convertSeconds(time) * 1000L));
    }

    /**
     * hour:minute as text, in the phone's 12- or 24-hour style.
     */
    public static String getTime(Context context, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        String pattern = DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(c.getTime());
    }

    public static int getHour(long unixSeconds) {
        return localCalendar(unixSeconds).get(Calendar.HOUR_OF_DAY);
    }

    public static int getMin(long unixSeconds) {
        return localCalendar(unixSeconds).get(Calendar.MINUTE);
    }

    public static int getSec(long unixSeconds) {
        return localCalendar(unixSeconds).get(Calendar.SECOND);
    }

    /**
     * Short weekday name of a Unix time, in local time.
     */
    public static String getWeekday(long unixSeconds) {
        return getWeekday(localCalendar(unixSeconds).get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Short weekday name of a Calendar day (1 = Sunday .. 7 = Saturday).
     */
    public static String getWeekday(int calendarDay) {
        return DateFormatSymbols.getInstance().getShortWeekdays()[calendarDay];
    }

    /**
     * Big-endian unsigned seconds.
     */
    public static long convertSeconds(byte[] time) {
        long value = 0;
        for (byte b : time) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * 4 bytes, big-endian.
     */
    public static byte[] getTimeInBytes(int time) {
        return ByteBuffer.allocate(4).putInt(time).array();
    }

    public static long getDefaultIntervalTime() {
        return DEFAULT_INTERVAL_TIME;
    }

    /**
     * Seconds -> {minutes, seconds}, e.g. 125 -> {2, 5}.
     */
    public static int[] splitToComponentTimesNoHour(long seconds) {
        return new int[]{(int) (seconds / 60), (int) (seconds % 60)};
    }

    private static Calendar localCalendar(long unixSeconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(unixSeconds * 1000L);
        return c;
    }
}

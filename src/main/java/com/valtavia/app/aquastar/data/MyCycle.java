package com.valtavia.app.aquastar.data;

import java.util.Calendar;

/**
 * One watering cycle of a valve, as the device sends it in 7 bytes:
 * [0] index 1..12 (12 is the last), [1] enable (1 = on), [2] weekday mask (bit d = day d,
 * 0 = Sunday), [3] hour, [4] minute, [5-6] duration in minutes, big-endian.
 */
public class MyCycle {
    private static final int LENGTH = 7;
    public static final int LAST_INDEX = 12;

    public int index;
    public boolean cycleEnable;
    public int hour;
    public int minute;
    public int duration;

    private final boolean[] weekday = new boolean[7];
    private final byte[] raw;

    public MyCycle(byte[] value) {
        raw = (value == null) ? new byte[0] : value.clone();
        if (raw.length >= LENGTH) {
            index = raw[0] & 0xFF;
            cycleEnable = raw[1] == 1;
            int mask = raw[2] & 0xFF;
            for (int d = 0; d < 7; d++) {
                weekday[d] = (mask & (1 << d)) != 0;
            }
            hour = raw[3] & 0xFF;
            minute = raw[4] & 0xFF;
            duration = ((raw[5] & 0xFF) << 8) | (raw[6] & 0xFF);
        }
    }

    /**
     * Watering days, index 0 = Sunday .. 6 = Saturday.
     */
    public boolean[] getWeekday() {
        return weekday;
    }

    public boolean isValid() {
        return raw.length >= LENGTH && index >= 1 && index <= LAST_INDEX && hour <= 23 && minute <= 59;
    }

    /**
     * The bytes this cycle was read from, with the first 7 rebuilt from the fields.
     */
    public byte[] getByte() {
        byte[] out = (raw.length >= LENGTH) ? raw.clone() : new byte[LENGTH];
        int mask = 0;
        for (int d = 0; d < 7; d++) {
            if (weekday[d]) {
                mask |= 1 << d;
            }
        }
        out[0] = (byte) index;
        out[1] = (byte) (cycleEnable ? 1 : 0);
        out[2] = (byte) mask;
        out[3] = (byte) hour;
        out[4] = (byte) minute;
        out[5] = (byte) ((duration >> 8) & 0xFF);
        out[6] = (byte) (duration & 0xFF);
        return out;
    }

    /**
     * day: 0 = Sunday .. 6 = Saturday.
     */
    public boolean isWateringDay(int day) {
        return getWeekday()[day];
    }

    /**
     * The start of this cycle on the given calendar's day, which is left unchanged.
     */
    public long wateringStartTimeInMillis(Calendar calendar) {
        Calendar c = (Calendar) calendar.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}

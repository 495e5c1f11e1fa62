package com.valtavia.app.aquastar.utils;

import com.valtavia.app.aquastar.R;

import java.nio.charset.StandardCharsets;

public class DataUtils {
    // What getBattValue gives for a reading that is not a percent
    public static final int INVALID_BATTERY = -1111;
    // Offset of the battery byte in the advertisement
    private static final int SCAN_BATTERY_OFFSET = 10;

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Uppercase hex without separators; null stays null.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }

    /**
     * Like bytesToHex, but null gives "".
     */
    public static String getHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return bytesToHex(bytes);
    }

    /**
     * Hex text (either case) back to bytes, e.g. "0A02" -> {0x0A, 0x02}.
     */
    public static byte[] hexStringToByteArray(String s) {
        if (s == null) {
            return null;
        }
        int len = s.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(i * 2), 16) << 4)
                    + Character.digit(s.charAt(i * 2 + 1), 16));
        }
        return data;
    }

    /**
     * A name as the device stores it: UTF-8, padded with zero bytes.
     */
    public static String getName(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        int end = bytes.length;
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        return new String(bytes, 0, end, StandardCharsets.UTF_8);
    }

    /**
     * Raw battery reading -> percent, or -1111 when it is outside 0..100.
     */
    public static int getBattValue(int raw) {
        if (raw < 0 || raw > 100) {
            return INVALID_BATTERY;
        }
        return raw;
    }

    /**
     * Battery percent from an advertisement, or -1111.
     */
    public static int getScanBattValue(byte[] record) {
        if (record == null || record.length <= SCAN_BATTERY_OFFSET) {
            return INVALID_BATTERY;
        }
        return getBattValue(record[SCAN_BATTERY_OFFSET] & 0xFF);
    }

    public static int battery2pic(int percent) {
        if (percent <= 10) {
            return R.drawable.bt_0;
        } else if (percent <= 40) {
            return R.drawable.bt_1;
        } else if (percent <= 70) {
            return R.drawable.bt_2;
        }
        return R.drawable.bt_3;
    }

    /**
     * Phone-to-sprinkler signal in dBm; 0 and above or -100 and below mean no usable signal.
     */
    public static int rssi2pic(int rssi) {
        if (rssi <= -100 || rssi >= 0) {
            return R.drawable.ble_signal_0;
        } else if (rssi < -85) {
            return R.drawable.ble_signal_1;
        } else if (rssi < -70) {
            return R.drawable.ble_signal_2;
        }
        return R.drawable.ble_signal_3;
    }

    /**
     * Sensor signal 0..100; 240, 241 and 242 are the sensor's own codes and show no signal.
     */
    public static int signal2pic(int signal) {
        if (signal == 0 || (signal >= 240 && signal <= 242)) {
            return R.drawable.picto_wifi_0;
        } else if (signal < 34) {
            return R.drawable.picto_wifi_1;
        } else if (signal < 67) {
            return R.drawable.picto_wifi_2;
        }
        return R.drawable.picto_wifi_3;
    }
}

package com.valtavia.app.aquastar.utils;

import android.app.Activity;
import android.widget.Toast;

import com.polidea.rxandroidble3.exceptions.BleScanException;
import com.valtavia.app.aquastar.R;

import java.util.Date;

public class BleUtils {

    /**
     * Tells the user that scanning failed, with the reason code.
     */
    public static void handleBleScanException(Activity activity, BleScanException exception) {
        if (activity == null) {
            return;
        }
        String text = activity.getString(R.string.scan_failed, exception.getReason());
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Whole seconds from now until date; 0 for null or a past date.
     */
    public static long secondsTill(Date date) {
        if (date == null) {
            return 0;
        }
        long millis = date.getTime() - System.currentTimeMillis();
        return (millis > 0) ? millis / 1000L : 0;
    }
}

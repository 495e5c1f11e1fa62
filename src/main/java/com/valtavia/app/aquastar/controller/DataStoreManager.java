package com.valtavia.app.aquastar.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.nio.charset.StandardCharsets;

/**
 * Settings kept on the phone.
 */
public class DataStoreManager {
    private static final String KEY_USER_NAME = "user_name";

    private static DataStoreManager sInstance;

    private final SharedPreferences mPrefs;

    private DataStoreManager(Context context) {
        // The app's default preferences file
        mPrefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized DataStoreManager instance(Context context) {
        if (sInstance == null) {
            sInstance = new DataStoreManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The user's name as UTF-8, written to the sprinkler; the phone's model when none is set.
     */
    public byte[] getUserNameInBytes() {
        String name = mPrefs.getString(KEY_USER_NAME, Build.MODEL);
        if (name == null) {
            name = "";
        }
        return name.getBytes(StandardCharsets.UTF_8);
    }
}

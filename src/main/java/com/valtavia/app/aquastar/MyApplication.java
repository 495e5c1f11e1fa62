package com.valtavia.app.aquastar;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.polidea.rxandroidble3.RxBleClient;

/**
 * Holds what the whole process shares: the Bluetooth client and the image loader.
 */
public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    // The one Bluetooth client of the process, made on first use
    private static RxBleClient rxBleClient;

    public static synchronized RxBleClient getRxBleClient(Context context) {
        if (rxBleClient == null) {
            rxBleClient = RxBleClient.create(context.getApplicationContext());
        }
        return rxBleClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The valve list shows its pictures through the image loader, which must be set up once
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
    }
}

// Stand-in for RxPermissions: shows no system prompt; it answers from the permissions the app
// already holds.
package com.tbruyelle.rxpermissions3;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import io.reactivex.rxjava3.core.Observable;

public class RxPermissions {
    private static final String TAG = "RxPermissions";

    private final Fragment fragment;
    private boolean logging;

    public RxPermissions(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    // True when every permission is granted, answered once on subscription
    public Observable<Boolean> request(String... permissions) {
        return requestEachCombined(permissions).map(permission -> permission.granted);
    }

    /**
     * One answer for the whole group, on subscription: granted when all are granted; a rationale
     * is to be shown when any denied one asks for it.
     */
    public Observable<Permission> requestEachCombined(String... permissions) {
        return Observable.fromCallable(() -> check(permissions));
    }

    private Permission check(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            throw new IllegalArgumentException("No permission to request");
        }
        Context context = fragment.requireContext();
        boolean granted = true;
        boolean rationale = false;
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                if (fragment.shouldShowRequestPermissionRationale(p)) {
                    rationale = true;
                }
            }
        }
        Permission result = new Permission(String.join(", ", permissions), granted, rationale);
        if (logging) {
            Log.d(TAG, "Answer: " + result);
        }
        return result;
    }
}

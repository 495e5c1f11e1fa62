package com.valtavia.app.aquastar;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tbruyelle.rxpermissions3.RxPermissions;
import com.trello.rxlifecycle4.components.support.RxFragment;

/**
 * Base fragment for RxJava operations that should only run once the location service
 * is on and the needed permissions are granted
 */
public class RxBleBaseAppCompatActivity extends RxFragment {

    private static final String TAG = "RxBleBaseAppCompatActivity";

    /**
     * ok runs when all permissions are granted. fail runs on a denial the system may ask about
     * again. failPermanently runs on a denial it will not ask about again.
     */
    public interface PermissionCallback {
        void ok();
        void fail();
        void failPermanently();
    }

    private PermissionCallback permissionCallback;
    // Set when the user opens the location settings from the prompt; onResume checks again
    private boolean locationSettingsOpened;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        permissionCallback = new PermissionCallback() {
            @Override
            public void ok() {
                onCheckingLocationServiceDone();//perform all Rx Actions only if permission ok
            }
            @Override
            public void fail() {
                Toast.makeText(getActivity(), R.string.permission_not_granted, Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
            @Override
            public void failPermanently() {
                Toast.makeText(getActivity(), R.string.permission_not_granted2, Toast.LENGTH_LONG).show();
                getActivity().finish();
            }
        };
        // Permissions are requested only when a location provider is on. If none is on, the
        // settings prompt is shown and the checks run again when the user comes back from the
        // location settings.
        if (checkLocationService()) {
            checkPermission(permissionCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationSettingsOpened) {
            locationSettingsOpened = false;
            if (checkLocationService()) {
                checkPermission(permissionCallback);
            }
        }
    }

    /**
     * Returns true if either the GPS or the network provider is enabled. An exception from
     * isProviderEnabled counts as disabled.
     */
    private boolean checkLocationService() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }
        // With both providers off the user is sent towards location settings, and the method
        // returns false.
        if (!gps_enabled && !network_enabled) {
            // Ask the user to turn on the location service
            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
            dialog.setTitle(R.string.ls_alert_title);
            dialog.setMessage(R.string.ls_alert_body);
            dialog.setPositiveButton(R.string.open_location_settings, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    locationSettingsOpened = true;
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(myIntent);
                }
            });
            dialog.show();
        }
        return ((gps_enabled || network_enabled) ? true : false);
    }


    private void checkPermission(final PermissionCallback p) {
        RxPermissions pm = new RxPermissions(this);
        pm.setLogging(false);
        // From Android 12 the Bluetooth connect and scan permissions are requested. Older versions
        // ask for fine location and BLUETOOTH. requestEachCombined reports one result for the
        // whole group.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pm.requestEachCombined(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN).subscribe(permission -> {
                if (permission.granted) {
                    p.ok();
                } else if (permission.shouldShowRequestPermissionRationale) {
                    p.fail();
                } else {
                    Log.d("lai_test", "failPermanently: " + permission);
                    p.failPermanently();
                }
            });
        } else {
            pm.requestEachCombined(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH).subscribe(permission -> {
                        if (permission.granted) {
                            p.ok();
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            p.fail();
                        } else {
                            p.failPermanently();
                        }
                    }
            );
        }
    }

    /**
     * Override this method to do Rx operations once the location service is ON
     * and permissions are granted
     */
    public void onCheckingLocationServiceDone() {

    }
}

/*
 * Runs a Bluetooth LE scan through RxAndroidBle and keeps only advertisements whose model id
 * ModelHelper accepts. Each kept result goes to SprinklerManager on the main thread, and the
 * listener hears whether it matched a known sprinkler or was new. One shared instance holds the
 * current scan subscription, fragment and listener, and starting a scan first disposes any scan
 * still held. A scan ends on dispose, error or the fragment's DESTROY event. doFinally then clears
 * the stored subscription, and some scan errors schedule a fresh scan with a delay.
 */
package com.valtavia.app.aquastar;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.utils.BleUtils;
import com.valtavia.app.aquastar.utils.ByteUtils;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.ModelHelper;
import com.polidea.rxandroidble3.RxBleClient;
import com.polidea.rxandroidble3.exceptions.BleScanException;
import com.polidea.rxandroidble3.scan.ScanResult;
import com.polidea.rxandroidble3.scan.ScanSettings;
import com.trello.rxlifecycle4.android.FragmentEvent;
import com.trello.rxlifecycle4.components.support.RxFragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.concurrent.TimeUnit;

class BleScanMgr {
    private static final String TAG = BleScanMgr.class.getSimpleName();

    private Context _context;
    public RxBleClient rxBleClient;
    private Disposable scanSubscription;
    private RxFragment rxFragment;
    private IScanResult mListener;
    private SprinklerManager mSprinklerManager ;

    public interface IScanResult {
        void OldDevice(int sprinklerAddress);
        void OnNewDevice();
        void OnScanStop();
    }
    private static BleScanMgr ourInstance = null;
    /**
     * Creates the instance lazily on first call; the context given then is kept for permission
     * checks and model lookups, and contexts passed later are ignored.
     */
    public static BleScanMgr getInstance(Context context) {
        if(ourInstance ==null)
            ourInstance = new BleScanMgr(context);
        return  ourInstance;
    }
    private BleScanMgr(Context context) {
         _context = context;
        rxBleClient = MyApplication.getRxBleClient(context);
         mSprinklerManager = SprinklerManager.Companion.getInstance(context);
    }
    public Disposable startScan(final RxFragment rxFragment, IScanResult listener) {
        return startScan(rxFragment, listener, 0);
    }
    /**
     * initialDelay is in seconds and is applied through delaySubscription, so the radio scan only
     * begins after it; the returned disposable is also kept in scanSubscription.
     */
    public Disposable startScan(final RxFragment rxFragment, IScanResult listener, long initialDelay) {
        Log.d(TAG, "Starting scan with initial delay: " + initialDelay + " seconds");

        // Dispose of any previous scan subscription
        if (isScanning()) {
            Log.d(TAG, "A scan is already in progress. Disposing it.");
            scanSubscription.dispose();
        }

        // Both are overwritten on every call, so a listener from an earlier call receives no
        // further results, stop events or retries.
        this.rxFragment = rxFragment;
        mListener = listener;

        // Set up the new scan with delay
        scanSubscription = rxBleClient.scanBleDevices(
                        new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                )
                .toFlowable(BackpressureStrategy.DROP) // Convert Observable to Flowable
                .delaySubscription(initialDelay, TimeUnit.SECONDS) // Initial delay before starting the scan
                .doOnSubscribe(subscription -> Log.d(TAG, "Subscribed to the scan after delay."))
                .compose(rxFragment.bindUntilEvent(FragmentEvent.DESTROY)) // Automatically unsubscribe when fragment is destroyed
                .filter(scanResult -> {
                    // Keep only devices whose model id in the scan record is known
                    byte[] scanRecord = scanResult.getScanRecord().getBytes();
                    if (scanRecord == null) {
                        Log.d(TAG, "Scan record is null. Skipping this result.");
                        return false; // Skip to the next result
                    }

                    // The slice of the raw record starting at offset 7 is hex-encoded and looked
                    // up; results whose model id is unknown never reach addScanResult.
                    String mid = DataUtils.getHexString(ByteUtils.subbytes(scanRecord, 7, 9));
                    return ModelHelper.Companion.getInstance(_context).isValidDevice(mid);
                })
                .observeOn(AndroidSchedulers.mainThread()) // UI operations will be on the main thread
                .doFinally(() -> {
                    // Ensure cleanup occurs when scanning ends
                    Log.d(TAG, "Scan operation is finished or disposed.");
                    // This runs on completion, error, dispose or fragment DESTROY, and clears
                    // scanSubscription so isScanning() turns false. After an error it runs after
                    // onScanFailure, whose retry has already put a new scan there; that one stays.
                    scanClearSubscription();
                })
                .subscribe(
                        scanResult -> addScanResult(scanResult, rxFragment),
                        throwable -> {
                            Log.e(TAG, "Error during scan: " + throwable.getMessage());
                            onScanFailure(throwable, rxFragment); // Handle scan failure
                        }
                );

        return scanSubscription;
    }
    /**
     * Results are dropped once the fragment is detached, since getParentFragmentManager needs a
     * fragment that is still added.
     */
    private void addScanResult(ScanResult bleScanResult, RxFragment fragment) {
        if(bleScanResult == null)
            return;
        if(fragment == null)
            return;
        if(!fragment.isAdded())
            return;
        // A non-negative return is passed on as the sprinkler address, e.g. 3 gives OldDevice(3),
        // while any negative value such as -1 gives OnNewDevice.
        int succ = mSprinklerManager.onReceivedDevice(bleScanResult, fragment.getParentFragmentManager());
        if(succ >=0)
            mListener.OldDevice(succ);
        else
            mListener.OnNewDevice();

    }


    /**
     * Runs from the subscribe error handler before doFinally; any throwable that is not a
     * BleScanException is only logged.
     */
    private void onScanFailure(Throwable throwable, final RxFragment rxFragment) {
        Log.e(TAG, "onScanFailure:" + throwable.getMessage() );
        throwable.printStackTrace();
        if (throwable instanceof BleScanException) {
            BleScanException e = (BleScanException) throwable;
            if (e.getReason() == 1) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Without BLUETOOTH_CONNECT granted it returns with no prompt and no retry, so
                // this scan simply stays stopped.
                if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                rxFragment.getActivity().startActivityForResult(enableBtIntent, SprinklerFragment.REQUEST_ENABLE_BT);


            }
            else {
                BleUtils.handleBleScanException(rxFragment.getActivity(), e);
                // For this reason code the scan is restarted after the suggested retry time: a
                // result of 0 seconds becomes 10, and 30 seconds becomes 35.
                if (e.getReason() == 2147483646) {
                    long delay = BleUtils.secondsTill(e.getRetryDateSuggestion());
                    if (delay == 0) {
                        delay = 10;
                    } else {
                        delay += 5;
                    }
                    // Reuses the stored listener and the failing fragment, and replaces
                    // scanSubscription with the new delayed scan.
                    startScan(rxFragment, mListener, delay);

                }
                else
                    Log.e(TAG, "onScanFailure:" + throwable.getMessage() );
            }
        }
    }

    private void scanClearSubscription() {
        Log.d(TAG, "scanClearSubscription");
        mListener.OnScanStop();
        // The field is nulled only when the held subscription is already disposed, so a retry scan
        // started during the error handler is kept.
        if (scanSubscription != null && scanSubscription.isDisposed())
            scanSubscription = null;
    }


    /**
     * True whenever a subscription is held, even one that has ended but has not been cleared yet.
     */
    private boolean isScanning() {
        return scanSubscription != null;
    }

}

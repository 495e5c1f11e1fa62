// Stand-in for RxAndroidBle's client: no Bluetooth here; it scans and connects to simulated
// sprinklers that the caller adds.
package com.polidea.rxandroidble3;

import android.content.Context;

import com.polidea.rxandroidble3.scan.ScanRecord;
import com.polidea.rxandroidble3.scan.ScanResult;
import com.polidea.rxandroidble3.scan.ScanSettings;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RxBleClient {

    // Simulated devices in range, by MAC address, in the order they were added
    private final Map<String, RxBleDevice> devices = new LinkedHashMap<>();

    private RxBleClient() {
    }

    public static RxBleClient create(Context context) {
        return new RxBleClient();
    }

    /**
     * Reports every simulated device's advertisement, the first round at once and then about
     * once a second, on a background thread, until disposed. It never completes.
     */
    public Observable<ScanResult> scanBleDevices(ScanSettings settings) {
        return Observable.interval(0, 1, TimeUnit.SECONDS, Schedulers.computation())
                .concatMapIterable(tick -> currentResults());
    }

    /**
     * The simulated device with this address, or, when none is in range, a device with no
     * characteristics whose connection fails.
     */
    public RxBleDevice getBleDevice(String mac) {
        synchronized (devices) {
            RxBleDevice device = devices.get(mac);
            if (device != null) {
                return device;
            }
        }
        return RxBleDevice.unreachable(mac);
    }

    // Puts a device in range; one with the same address is replaced
    public void addSimulatedDevice(RxBleDevice device) {
        synchronized (devices) {
            devices.put(device.getMacAddress(), device);
        }
    }

    // Takes a device out of range: scans no longer report it and new connections to it fail
    public void removeSimulatedDevice(String mac) {
        synchronized (devices) {
            devices.remove(mac);
        }
    }

    // One scan round: each device as it is now
    private List<ScanResult> currentResults() {
        List<RxBleDevice> inRange;
        synchronized (devices) {
            inRange = new ArrayList<>(devices.values());
        }
        List<ScanResult> results = new ArrayList<>();
        for (RxBleDevice device : inRange) {
            results.add(new ScanResult(device, device.getRssi(), new ScanRecord(device.getAdvertisement())));
        }
        return results;
    }
}

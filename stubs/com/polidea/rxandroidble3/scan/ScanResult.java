// Stand-in for RxAndroidBle's scan result: one sighting of a simulated sprinkler, with the
// signal strength and advertisement it had then.
package com.polidea.rxandroidble3.scan;

import com.polidea.rxandroidble3.RxBleDevice;

public class ScanResult {

    private final RxBleDevice bleDevice;
    private final int rssi;
    private final ScanRecord scanRecord;

    public ScanResult(RxBleDevice bleDevice, int rssi, ScanRecord scanRecord) {
        this.bleDevice = bleDevice;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public RxBleDevice getBleDevice() {
        return bleDevice;
    }

    public int getRssi() {
        return rssi;
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }
}

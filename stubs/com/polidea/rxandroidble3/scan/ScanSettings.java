// Stand-in for RxAndroidBle's scan settings: the simulated scan reports at the same pace in
// every mode.
package com.polidea.rxandroidble3.scan;

public class ScanSettings {

    public static final int SCAN_MODE_LOW_LATENCY = 2;

    private final int scanMode;

    private ScanSettings(int scanMode) {
        this.scanMode = scanMode;
    }

    public static class Builder {
        private int scanMode = SCAN_MODE_LOW_LATENCY;

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public ScanSettings build() {
            return new ScanSettings(scanMode);
        }
    }
}

// Stand-in for RxAndroidBle's scan record: the raw advertisement bytes of one sighting.
package com.polidea.rxandroidble3.scan;

public class ScanRecord {

    private final byte[] bytes;

    public ScanRecord(byte[] bytes) {
        this.bytes = bytes;
    }

    // The raw record, or null when there is none
    public byte[] getBytes() {
        return bytes;
    }
}

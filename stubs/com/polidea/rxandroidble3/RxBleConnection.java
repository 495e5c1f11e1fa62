// Stand-in for RxAndroidBle's connection: reads and writes the characteristic table of a
// simulated sprinkler while connected.
package com.polidea.rxandroidble3;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.UUID;

public class RxBleConnection {

    private final RxBleDevice device;
    private volatile boolean connected = true;

    RxBleConnection(RxBleDevice device) {
        this.device = device;
    }

    // The stored value; several stored values come in turn
    public Single<byte[]> readCharacteristic(UUID uuid) {
        return Single.fromCallable(() -> {
            checkConnected();
            return device.read(uuid);
        }).subscribeOn(Schedulers.io());
    }

    // Stores the value and returns it
    public Single<byte[]> writeCharacteristic(UUID uuid, byte[] value) {
        return Single.fromCallable(() -> {
            checkConnected();
            return device.write(uuid, value);
        }).subscribeOn(Schedulers.io());
    }

    // The device's current signal strength in dBm
    public Single<Integer> readRssi() {
        return Single.fromCallable(() -> {
            checkConnected();
            return device.getRssi();
        }).subscribeOn(Schedulers.io());
    }

    void disconnect() {
        connected = false;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Disconnected from " + device.getMacAddress());
        }
    }
}

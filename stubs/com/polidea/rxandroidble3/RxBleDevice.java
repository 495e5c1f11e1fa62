// Stand-in for RxAndroidBle's device: a simulated sprinkler with an address, a signal strength,
// the advertisement it sends and a table of characteristics. Nothing is answered that was not
// stored in it.
package com.polidea.rxandroidble3;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RxBleDevice {

    private final String macAddress;
    // False for the device getBleDevice gives for an address that is not in range
    private final boolean reachable;
    private int rssi;
    private byte[] advertisement;
    // Values of each characteristic; reads return them in turn, cycling
    private final Map<UUID, List<byte[]>> characteristics = new HashMap<>();
    // Position of the value the next read of each characteristic returns
    private final Map<UUID, Integer> nextRead = new HashMap<>();
    // Characteristics written, in order
    private final List<UUID> writes = new ArrayList<>();

    public RxBleDevice(String mac, int rssi, byte[] advertisement) {
        this(mac, rssi, advertisement, true);
    }

    private RxBleDevice(String mac, int rssi, byte[] advertisement, boolean reachable) {
        this.macAddress = mac;
        this.rssi = rssi;
        this.advertisement = copy(advertisement);
        this.reachable = reachable;
    }

    static RxBleDevice unreachable(String mac) {
        return new RxBleDevice(mac, -100, null, false);
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Emits one connection on a background thread and never completes. Disposing disconnects:
     * later reads and writes on that connection fail. For a device not in range it fails.
     */
    public Observable<RxBleConnection> establishConnection(boolean autoConnect) {
        return Observable.<RxBleConnection>create(emitter -> {
            if (!reachable) {
                emitter.onError(new IllegalStateException("Device " + macAddress + " is not in range"));
                return;
            }
            RxBleConnection connection = new RxBleConnection(this);
            emitter.setCancellable(connection::disconnect);
            emitter.onNext(connection);
        }).subscribeOn(Schedulers.io());
    }

    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public synchronized int getRssi() {
        return rssi;
    }

    public synchronized void setAdvertisement(byte[] advertisement) {
        this.advertisement = copy(advertisement);
    }

    public synchronized byte[] getAdvertisement() {
        return copy(advertisement);
    }

    /**
     * Stores a characteristic. Several values are returned in turn by successive reads, cycling;
     * the next read returns the first.
     */
    public synchronized void setCharacteristic(UUID uuid, byte[]... values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("No value for " + uuid);
        }
        List<byte[]> list = new ArrayList<>();
        for (byte[] value : values) {
            if (value == null) {
                throw new IllegalArgumentException("Null value for " + uuid);
            }
            list.add(copy(value));
        }
        characteristics.put(uuid, list);
        nextRead.put(uuid, 0);
    }

    // Takes a characteristic away: reads and writes of it fail, as on a device error
    public synchronized void removeCharacteristic(UUID uuid) {
        characteristics.remove(uuid);
        nextRead.remove(uuid);
    }

    // The value the next read returns, or null for an unknown characteristic
    public synchronized byte[] getCharacteristic(UUID uuid) {
        List<byte[]> list = characteristics.get(uuid);
        if (list == null) {
            return null;
        }
        return copy(list.get(nextRead.get(uuid)));
    }

    // Characteristics written, in order
    public synchronized List<UUID> getWrites() {
        return new ArrayList<>(writes);
    }

    synchronized byte[] read(UUID uuid) {
        List<byte[]> list = characteristics.get(uuid);
        if (list == null) {
            throw new IllegalArgumentException("Unknown characteristic " + uuid);
        }
        int index = nextRead.get(uuid);
        nextRead.put(uuid, (index + 1) % list.size());
        return copy(list.get(index));
    }

    // Replaces the stored values with this one and logs the write
    synchronized byte[] write(UUID uuid, byte[] value) {
        if (!characteristics.containsKey(uuid)) {
            throw new IllegalArgumentException("Unknown characteristic " + uuid);
        }
        setCharacteristic(uuid, value);
        writes.add(uuid);
        return copy(value);
    }

    private static byte[] copy(byte[] bytes) {
        return bytes == null ? null : Arrays.copyOf(bytes, bytes.length);
    }
}

/*
 * Holds the shared plumbing the Robolectric tests call before and during each run. reset() clears
 * process-wide state through reflection, allowScanning() grants the Bluetooth permissions and
 * turns on both location providers, and addSprinkler() builds a device from advertisement(),
 * gateway() and cycle() blocks and registers it with the application's client. Tests call them in
 * that order, since addSprinkler goes through MyApplication.getRxBleClient after reset() has
 * cleared its field. waitUntil() alternates between advancing the main looper and real sleeps, so
 * both main-thread tasks and background threads make progress.
 */
package com.valtavia.app.aquastar;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.polidea.rxandroidble3.RxBleDevice;
import com.valtavia.app.aquastar.data.Constants.BleUUID;
import com.valtavia.app.aquastar.data.Constants.BleUUID.Property;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.valtavia.app.aquastar.utils.ModelHelper;

import io.reactivex.rxjava3.disposables.Disposable;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Shared setup of the Robolectric tests: a fresh process state, simulated sprinklers in the
 * Bluetooth stand-in, and waiting for the background threads the app uses.
 */
public final class TestSupport {
    /**
     * Address the tests pass to addSprinkler and to the manager's by-MAC lookups.
     */
    public static final String MAC_A = "AA:00:00:00:00:01";
    public static final String MAC_B = "AA:00:00:00:00:02";
    public static final int NEW_DEVICE = 1;
    public static final int BATTERY_RESET = 2;

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the singletons and statics a previous test left in this process. */
    public static void reset() throws Exception {
        // ourInstance is read and written with a null receiver, so it is static; the scan
        // subscription is disposed before the instance is dropped so the old scanner stops
        // emitting into the next test.
        Field scanMgr = BleScanMgr.class.getDeclaredField("ourInstance");
        scanMgr.setAccessible(true);
        Object mgr = scanMgr.get(null);
        if (mgr != null) {
            Field sub = BleScanMgr.class.getDeclaredField("scanSubscription");
            sub.setAccessible(true);
            Disposable d = (Disposable) sub.get(mgr);
            if (d != null) d.dispose();
            scanMgr.set(null, null);
        }
        // The field is looked up once on the superclass of SprinklerManager's companion and then
        // set on both companions, so both must extend that class; otherwise Field.set throws
        // IllegalArgumentException.
        Field holder = SprinklerManager.Companion.getClass().getSuperclass().getDeclaredField("instance");
        holder.setAccessible(true);
        holder.set(SprinklerManager.Companion, null);
        holder.set(ModelHelper.Companion, null);
        // Another static field, cleared so the previous test's client, with the devices added to
        // it, is not left in place.
        Field client = MyApplication.class.getDeclaredField("rxBleClient");
        client.setAccessible(true);
        client.set(null, null);
        // The selected valve and connected device live in MainActivity statics, so they go back to
        // no selection and an empty address.
        MainActivity.mSelectedValve = null;
        MainActivity.mConnectedDevice = "";
    }

    /** Location on and the Bluetooth permissions granted, so the pages start scanning. */
    public static void allowScanning() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** An advertisement in the layout MyScanResult reads. */
    public static byte[] advertisement(String model, int status, int battery, String pw) {
        // Thirty-one bytes: seven fixed header bytes, the model's two bytes at offsets 7 and 8,
        // status at 9, battery at 10, four password bytes at 11 to 14, the current time at 15 to
        // 18, then four three-byte groups.
        byte[] b = new byte[31];
        b[0] = 2; b[1] = 1; b[2] = 6; b[3] = 0x1B; b[4] = (byte) 0xFF; b[5] = (byte) 0xFF; b[6] = (byte) 0xFF;
        // The model must decode to at least two bytes and pw must give at least four ASCII bytes,
        // else arraycopy throws IndexOutOfBoundsException; longer values are cut off.
        System.arraycopy(DataUtils.hexStringToByteArray(model), 0, b, 7, 2);
        b[9] = (byte) status;
        b[10] = (byte) battery;
        System.arraycopy(pw.getBytes(StandardCharsets.US_ASCII), 0, b, 11, 4);
        System.arraycopy(DateUtils.getCurTimeInBytes(), 0, b, 15, 4);
        // Group i starts at 19 + 3i, so i = 3 writes offsets 28, 29 and 30, the last byte of the
        // array.
        for (int i = 0; i < 4; i++) {
            b[19 + 3 * i] = 90;
            b[20 + 3 * i] = 30;
            b[21 + 3 * i] = 80;
        }
        return b;
    }

    /** A gateway block: start time (device clock), duration in minutes, period in hours. */
    public static byte[] gateway(long start, int duration, int hours) {
        // The start is truncated to int and written big-endian, ByteBuffer's default order; a
        // duration or period above 127 becomes a negative byte.
        byte[] s = ByteBuffer.allocate(4).putInt((int) start).array();
        return new byte[]{0, s[0], s[1], s[2], s[3], 0, (byte) duration, (byte) hours};
    }

    /** A cycle: index, enabled, weekday mask, hour, minute, duration in minutes. */
    public static byte[] cycle(int index, int weekdays, int hour, int minute, int duration) {
        // The enabled byte is always 1 here; a disabled entry has to be written as seven bytes by
        // hand.
        return new byte[]{(byte) index, 1, (byte) weekdays, (byte) hour, (byte) minute, 0, (byte) duration};
    }

    /**
     * A simulated sprinkler with every characteristic the app reads or writes, added to the
     * Bluetooth stand-in. Its valves water every 24 hours from 06:00 for 10 minutes; valve A has
     * two daily cycles, valve B none.
     */
    public static RxBleDevice addSprinkler(String mac, String model, int status, String pw) {
        // The advertisement carries battery 80, the same value the BATTERY characteristic holds
        // below.
        RxBleDevice d = new RxBleDevice(mac, -60, advertisement(model, status, 80, pw));
        byte[] gw = gateway(DateUtils.getTime(6, 0), 10, 24);
        // Indices 0 to 3 of gatewayModeMap name the four valves' mode properties, each given the
        // same 06:00, 10-minute, 24-hour block.
        for (int i = 0; i < 4; i++) {
            d.setCharacteristic(BleUUID.propToUUID.get(BleUUID.gatewayModeMap.get(i)), gw);
        }
        // Valve A's entries use indices 1 and 12 with all seven weekday bits set, at 05:00 and
        // 18:30 for 15 minutes each; valves B to D get seven zero bytes.
        d.setCharacteristic(BleUUID.propToUUID.get(Property.GW_A_CYCLES), cycle(1, 0x7F, 5, 0, 15), cycle(12, 0x7F, 18, 30, 15));
        d.setCharacteristic(BleUUID.propToUUID.get(Property.GW_B_CYCLES), new byte[7]);
        d.setCharacteristic(BleUUID.propToUUID.get(Property.GW_C_CYCLES), new byte[7]);
        d.setCharacteristic(BleUUID.propToUUID.get(Property.GW_D_CYCLES), new byte[7]);
        d.setCharacteristic(BleUUID.DEVICE_UPDATE_TIME_UUID, DateUtils.getCurTimeInBytes());
        d.setCharacteristic(BleUUID.DEVICE_USER_NAME_UUID, new byte[16]);
        d.setCharacteristic(BleUUID.propToUUID.get(Property.ON_OFF), new byte[]{1, 1, 1, 1});
        d.setCharacteristic(BleUUID.propToUUID.get(Property.MANUAL), new byte[20]);
        d.setCharacteristic(BleUUID.propToUUID.get(Property.RAINY), new byte[8]);
        d.setCharacteristic(BleUUID.propToUUID.get(Property.ENERGY), new byte[12]);
        d.setCharacteristic(BleUUID.propToUUID.get(Property.HUMIDITY), new byte[8]);
        d.setCharacteristic(BleUUID.propToUUID.get(Property.SENSOR), new byte[]{90, 30, 80, 90, 30, 80, 90, 30, 80, 90, 30, 80});
        d.setCharacteristic(BleUUID.propToUUID.get(Property.BATTERY), new byte[]{80});
        d.setCharacteristic(BleUUID.propToUUID.get(Property.FW), "1.0.3".getBytes());
        d.setCharacteristic(BleUUID.propToUUID.get(Property.HW), "2.1".getBytes());
        d.setCharacteristic(BleUUID.propToUUID.get(Property.MODEL), model.getBytes());
        d.setCharacteristic(BleUUID.propToUUID.get(Property.MANUFACTURE), "Acmeo Ltd".getBytes());
        d.setCharacteristic(BleUUID.propToUUID.get(Property.NAME), "Garden".getBytes());
        d.setCharacteristic(BleUUID.propToUUID.get(Property.PW), pw.getBytes());
        d.setCharacteristic(BleUUID.MANUAL_INFO_UUID, new byte[20]);
        d.setCharacteristic(BleUUID.RAIN_DELAY_INFO_UUID, new byte[16]);
        // Registered only after every characteristic has been set.
        MyApplication.getRxBleClient(context()).addSimulatedDevice(d);
        return d;
    }

    /** Runs the main looper and lets background threads work until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The 15-second deadline uses System.nanoTime, which does not jump when the wall clock is
        // changed.
        long end = System.nanoTime() + 15_000_000_000L;
        while (System.nanoTime() < end) {
            // Advances the main looper's clock by 20 ms, running due tasks such as the delayed
            // launch; the condition is tested after that, so even a condition already true costs
            // one pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                // The real sleep gives background threads time, since idleFor only moves the
                // looper's simulated clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws AssertionError, so a stuck wait ends the test after about 15 seconds with
        // the description in its message.
        fail("timed out waiting for " + what);
    }
}

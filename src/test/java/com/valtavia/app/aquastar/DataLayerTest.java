/*
 * Exercises the data layer against simulated BLE sprinklers under Robolectric: scan results become
 * Sprinkler objects, a new device goes through the app's setup of writes and reads, and the result
 * lands in the sprinkler and valve tables. The device tests start MainActivity so its scan and
 * setup run, then wait on a condition before asserting. The other tests build Sprinkler, MyCycle
 * and DataUtils values directly and check their byte, default and JSON rules. The helpers at the
 * end query the database directly, so stored rows are checked without going through
 * SprinklerManager.
 */
package com.valtavia.app.aquastar;

import static com.valtavia.app.aquastar.TestSupport.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import com.polidea.rxandroidble3.RxBleDevice;
import com.polidea.rxandroidble3.scan.ScanRecord;
import com.polidea.rxandroidble3.scan.ScanResult;
import com.valtavia.app.aquastar.controller.DataStoreManager;
import com.valtavia.app.aquastar.data.Constants.BleUUID;
import com.valtavia.app.aquastar.data.Constants.BleUUID.Property;
import com.valtavia.app.aquastar.data.MyCycle;
import com.valtavia.app.aquastar.data.MyScanResult;
import com.valtavia.app.aquastar.data.SprinklerContent.Sprinkler;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.data.SprinklerManager.SprinklerProperty;
import com.valtavia.app.aquastar.data.SprinklerManager.ValveProperty;
import com.valtavia.app.aquastar.data.ValveContent.ValveItem;
import com.valtavia.app.aquastar.db.AquaStarDBHelper;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.valtavia.app.aquastar.view.ProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The data layer: sprinklers the scan finds, the setup of new ones, what SQLite keeps of them,
 * and the rules on their blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Characteristic the app writes the device clock to; several assertions pick it out of the
     * write log.
     */
    private static final UUID TIME = BleUUID.DEVICE_UPDATE_TIME_UUID;
    /**
     * Cycle record queued on the valve-B cycle characteristic by setUpNew, whose hex form also
     * tells setUpNew that the setup data has been stored.
     */
    private static final byte[] B_CYCLE = cycle(3, 0x41, 7, 15, 20);

    @Before
    public void setUp() throws Exception {
        reset();
        allowScanning();
    }

    /**
     * MAC_B advertises model 0B02 and is never added: once the first sprinkler appears, the size
     * stays 1 even after later advertisements. The 0A02 model yields two valves with ids 0 and 1,
     * and its advertised password 0000 leaves it unlocked.
     */
    @Test
    public void scanAddsListedModelsOnceAndUpdatesThem() {
        RxBleDevice dev = addSprinkler(MAC_A, "0A02", 0, "0000");
        addSprinkler(MAC_B, "0B02", 0, "0000");
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("the sprinkler", () -> mgr().getSize() > 0);
        Sprinkler s = mgr().getSprinklerByMacAddress(MAC_A);
        assertEquals("Valve Timer 2", s.name);
        assertEquals(Arrays.asList("Valve1", "Valve2"), names(s.getValves()));
        assertEquals(Arrays.asList(0, 1), s.getValves().stream().map(v -> v.id).collect(Collectors.toList()));
        assertFalse(s.isLock());

        // The next advertisement moves the live values: 30 lies in the 11 to 40 band of bt_1, -90
        // in the -86 to -99 band of ble_signal_1, and the password 1234 now marks the sprinkler as
        // locked.
        dev.setRssi(-90);
        dev.setAdvertisement(advertisement("0A02", 0, 30, "1234"));
        waitUntil("the next advertisement", () -> s.getBleScanBattValue().equals("30%"));
        assertEquals(R.drawable.bt_1, s.getBleScanBattResId());
        assertEquals(R.drawable.ble_signal_1, s.getBleScanRssiResId());
        assertTrue(s.isLock());
        assertEquals(1, mgr().getSize());
    }

    @Test
    public void newDeviceIsSetUpReadAndStored_batteryResetGetsTheClock() {
        // Taken before the setup starts, so the clock written to the device must fall between this
        // and the time of the check.
        long before = DateUtils.getCurTime();
        Sprinkler s = setUpNew();
        RxBleDevice dev = MyApplication.getRxBleClient(context()).getBleDevice(MAC_A);
        List<UUID> writes = new ArrayList<>();
        // Expected order: each gateway mode block followed by a clock write, then every mode block
        // again, then the user name and a last clock write. With n modes that is 2n + n + 2
        // writes, so the first 14 entries of the log only match when n is 4.
        for (Property p : BleUUID.gatewayModeMap.values()) writes.addAll(Arrays.asList(BleUUID.propToUUID.get(p), TIME));
        writes.addAll(BleUUID.gatewayModeMap.values().stream().map(BleUUID.propToUUID::get).collect(Collectors.toList()));
        writes.addAll(Arrays.asList(BleUUID.DEVICE_USER_NAME_UUID, TIME));
        assertEquals(writes, dev.getWrites().subList(0, 14));
        // The user name written must be the bytes DataStoreManager keeps.
        assertArrayEquals(DataStoreManager.instance(context()).getUserNameInBytes(), dev.getCharacteristic(BleUUID.DEVICE_USER_NAME_UUID));
        long clock = DateUtils.convertSeconds(dev.getCharacteristic(TIME));
        assertTrue(before <= clock && clock <= DateUtils.getCurTime());

        // All six properties read during setup are joined into one string, so a single mismatch
        // shows the whole set.
        assertEquals("1.0.3 2.1 0A02 Acmeo Garden 0000", mgr().getProperty(MAC_A, Property.FW) + " " + mgr().getProperty(MAC_A, Property.HW)
                + " " + mgr().getProperty(MAC_A, Property.MODEL) + " " + mgr().getProperty(MAC_A, Property.MANUFACTURE)
                + " " + mgr().getProperty(MAC_A, Property.NAME) + " " + mgr().getProperty(MAC_A, Property.PW));
        assertArrayEquals(new byte[]{0, 0, 0, 98, 112, 0, 20, 24}, s.getGw(3));
        assertEquals(1, s.getGwOnOff(3));
        assertEquals(24, s.getRainyDelay(0));
        assertArrayEquals(dev.getCharacteristic(BleUUID.propToUUID.get(Property.SENSOR)), s.s1);
        assertNotNull(s.getUpdateTimeInByte());
        // Valve 0 gets the cycles of indexes 1 and 12, and valve 1 only index 3, the first of the
        // three values setUpNew puts on the valve-B characteristic.
        assertEquals(Arrays.asList(1, 12), indexes(s, 0));
        assertEquals(Arrays.asList(3), indexes(s, 1));
        // The stored data column equals the JSON of the live object, and the valve rows come back
        // in rowid order.
        assertEquals(Arrays.asList(s.toJson()), column("sprinkler", "data", MAC_A));
        assertEquals(Arrays.asList("Valve1", "Valve2"), column("valve", "name", MAC_A));

        // A second sprinkler that advertises BATTERY_RESET is not set up: every write it gets is a
        // clock write, and its firmware property stays empty.
        RxBleDevice other = addSprinkler(MAC_B, "0A01", BATTERY_RESET, "0000");
        waitUntil("the clock of the other sprinkler", () -> !other.getWrites().isEmpty());
        assertTrue(other.getWrites().stream().allMatch(TIME::equals));
        assertEquals("", mgr().getProperty(MAC_B, Property.FW));
    }

    /**
     * Each setUpAgain is one run: the first fails on the missing firmware characteristic, the
     * second on the missing valve-B cycle characteristic, and the third completes. Later runs
     * still start after a failed one, and the completed run fills both valves, not only the valve
     * whose read had failed.
     */
    @Test
    public void failedReadReleasesTheLinkAndTheNextSetupReadsEveryValve() {
        UUID fw = BleUUID.propToUUID.get(Property.FW), b = BleUUID.propToUUID.get(Property.GW_B_CYCLES);
        RxBleDevice dev = addSprinkler(MAC_A, "0A02", NEW_DEVICE, "0000");
        dev.removeCharacteristic(fw);
        Robolectric.buildActivity(MainActivity.class).setup();
        setUpAgain(dev);
        dev.setCharacteristic(fw, "1.0.3".getBytes());
        dev.removeCharacteristic(b);
        setUpAgain(dev);
        dev.setCharacteristic(b, B_CYCLE, new byte[7]);
        setUpAgain(dev);
        Sprinkler s = mgr().getSprinklerByMacAddress(MAC_A);
        assertEquals("1.0.3", mgr().getProperty(MAC_A, Property.FW));
        assertEquals(Arrays.asList(1, 12), indexes(s, 0));
        assertEquals(Arrays.asList(3), indexes(s, 1));
    }

    @Test
    public void storedSprinklerComesBackAfterRestart() throws Exception {
        Sprinkler s = setUpNew();
        RxBleDevice dev = MyApplication.getRxBleClient(context()).getBleDevice(MAC_A);
        // Waits until the object sees the new beacon password before the stored password is
        // changed to the same value.
        dev.setAdvertisement(advertisement("0A02", 0, 80, "1234"));
        waitUntil("the new password advertised", () -> s.getPasswordFromBeacon().equals("1234"));
        SprinklerManager m = mgr();
        m.updateSprinkler(MAC_A, SprinklerProperty.Name, "Front lawn");
        m.updateSprinkler(MAC_A, SprinklerProperty.Pw, "1234");
        m.updateSprinkler(MAC_A, SprinklerProperty.Pic, "file:///lawn.jpg");
        m.updateValves(0, MAC_A, ValveProperty.Name, "Willow");
        m.updateValves(1, MAC_A, ValveProperty.Pic, "file:///bed.jpg");
        // The gateway edits are stored by writing the object's JSON as the Data property right
        // after.
        s.setGwDuration(1, 45);
        s.setGwStartTime(1, DateUtils.getTime(5, 15));
        m.updateSprinkler(MAC_A, SprinklerProperty.Data, s.toJson());

        // After reset the lookup must return a new object, so every value compared below comes
        // back from storage.
        reset();
        Sprinkler r = mgr().getSprinklerByMacAddress(MAC_A);
        assertNotSame(s, r);
        assertEquals("Front lawn 1234 file:///lawn.jpg", r.name + " " + r.getPwInString() + " " + r.getPic());
        assertEquals(Arrays.asList("Willow", "Valve2"), names(r.getValves()));
        assertEquals("file:///bed.jpg", r.getValves().get(1).pic);
        assertEquals(s.toJson(), r.toJson());
    }

    @Test
    public void jsonRoundTripKeepsBlocksAndCyclesAndToleratesMissingKeys() {
        Sprinkler s = sprinkler(2);
        s.setBleUpdateTime(DateUtils.getCurTimeInBytes());
        s.setBleGwOnOff(new byte[]{1, 2, 0, 0});
        s.setBleManual(new byte[20]);
        s.setBleRainy(new byte[]{1, 48, 0, 24, 0, 24, 0, 24});
        s.setBleEnergy(new byte[12]);
        s.setBleMoisture(new byte[8]);
        // Gateways 0 to 3 get start hours 6 to 9 and second arguments 10 to 13, so every block
        // differs and a mix-up of indexes breaks the round trip.
        for (int i = 0; i < 4; i++) s.setGw(i, gateway(DateUtils.getTime(6 + i, 0), 10 + i, 24));
        s.getValves().get(0).appendCycle(new MyCycle(cycle(1, 0x7F, 5, 0, 15)));
        s.getValves().get(1).appendCycle(new MyCycle(cycle(12, 0x41, 18, 30, 45)));
        String json = s.toJson();
        // A Sprinkler built from the JSON must print the same JSON again, and the cycle of valve 1
        // keeps its duration of 45.
        Sprinkler r = new Sprinkler("n", "", MAC_A, json, "0000", valves(2));
        assertEquals(json, r.toJson());
        assertEquals(45, r.getValves().get(1).getCycles().get(0).duration);

        // a sprinkler that was never read keeps no blocks, and its JSON loads without them
        String bare = sprinkler(2).toJson();
        Sprinkler b = new Sprinkler("n", "", MAC_A, bare, "0000", valves(2));
        assertEquals(bare, b.toJson());
        // The onOff block stays null, and gateway 1 still returns the default block.
        assertNull(b.onOff);
        assertArrayEquals(new byte[]{0, 0, 0, 0x62, 0x70, 0, 10, 1}, b.getGw(1));
    }

    @Test
    public void allZeroBlocksGetDefaultsOthersAreKept() {
        // Four valves, so the manual duration of the last one, valve 3, can be checked.
        Sprinkler s = sprinkler(4);
        s.setBleRainy(new byte[8]);
        s.setBleEnergy(new byte[12]);
        s.setBleMoisture(new byte[8]);
        s.setBleManual(new byte[20]);
        // An all-zero gateway 2 gets the same default block that an unread sprinkler reports in
        // the JSON test.
        s.setGw(2, new byte[8]);
        assertArrayEquals(new byte[]{0, 24, 0, 24, 0, 24, 0, 24}, s.rainySetting);
        assertArrayEquals(new byte[]{0, 3, 1, 0, 3, 1, 0, 3, 1, 0, 3, 1}, s.energy);
        assertArrayEquals(new byte[]{0, 60, 0, 60, 0, 60, 0, 60}, s.humidity);
        // An all-zero manual block gives each valve a duration of 20.
        assertEquals(20, s.getGatewayManualDuration(3));
        assertArrayEquals(new byte[]{0, 0, 0, 0x62, 0x70, 0, 10, 1}, s.getGw(2));

        // not all zero, though the signed bytes add up to zero: rain delay 200 h, and 14:12 every 12 h for 5 min
        byte[] rain = {1, (byte) 200, 1, 54, 0, 0, 0, 0};
        // (byte) 200 is -56, so the rain block sums to 1 - 56 + 1 + 54 = 0, and this one sums to
        // 105 + 86 - 128 - 80 + 5 + 12 = 0.
        byte[] gw = {0, 0x69, 0x56, (byte) 0x80, (byte) 0xB0, 0, 5, 12};
        // Clones are passed in, so the originals stay untouched for the comparison with what was
        // kept.
        s.setBleRainy(rain.clone());
        s.setGw(0, gw.clone());
        assertArrayEquals(rain, s.rainySetting);
        assertArrayEquals(gw, s.getGw(0));
    }

    @Test
    public void cycleValidityAndBytes() {
        // Both ends of the first argument, 1 and 12, pass, and so do 23 and 59 in the third and
        // fourth places.
        assertTrue(new MyCycle(cycle(1, 0, 23, 59, 5)).isValid());
        assertTrue(new MyCycle(cycle(12, 0, 0, 0, 5)).isValid());
        // Each record breaks one rule: a first argument of 0 or 13, a third argument of 24, a
        // fourth argument of 60, or a record cut to six bytes. The record's hex labels a failure.
        for (byte[] b : new byte[][]{cycle(0, 0, 6, 0, 5), cycle(13, 0, 6, 0, 5), cycle(1, 0, 24, 0, 5),
                cycle(1, 0, 6, 60, 5), Arrays.copyOf(cycle(1, 0, 6, 0, 5), 6)}) {
            assertFalse(DataUtils.bytesToHex(b), new MyCycle(b).isValid());
        }
        // The last two bytes give 1 × 256 + 44 = 300, and 0x41 sets bits 0 and 6, matching
        // watering days 0 and 6 but not 1. getByte must return the same seven bytes.
        byte[] raw = {2, 1, 0x41, 6, 30, 1, 44};
        MyCycle c = new MyCycle(raw);
        assertEquals(300, c.duration);
        assertTrue(c.isWateringDay(0) && c.isWateringDay(6) && !c.isWateringDay(1));
        assertArrayEquals(raw, c.getByte());
    }

    @Test
    public void startTimeRoundTripsThroughTheDeviceClock() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // UTC, two half-hour offsets of opposite sign, and an offset of +14 hours, so a shift
            // that drops fractional or large offsets fails here.
            for (String zone : new String[]{"UTC", "Asia/Kolkata", "America/St_Johns", "Pacific/Kiritimati"}) {
                TimeZone.setDefault(TimeZone.getTimeZone(zone));
                Sprinkler s = sprinkler(1);
                s.setGw(0, gateway(DateUtils.getTime(7, 0), 10, 24));
                long start = DateUtils.getTime(6, 45);
                s.setGwStartTime(0, start);
                long t = s.getGwStartTime(0);
                assertEquals(zone, "6:45", DateUtils.getHour(t) + ":" + DateUtils.getMin(t));
                // The value read back is the set time minus DateUtils.timeShift, so adding the
                // shift must restore 6:45 in every zone.
                assertEquals(zone, start, t + DateUtils.timeShift());
            }
        } finally {
            // The default zone is global to the JVM; restoring it keeps later tests out of the
            // last zone tried.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void batteryAndSignalMappingEdges() {
        // Values outside 0 to 100 map to -1111, and both ends of the range pass through unchanged.
        assertEquals(Arrays.asList(-1111, 0, 100, -1111), Arrays.asList(DataUtils.getBattValue(-1),
                DataUtils.getBattValue(0), DataUtils.getBattValue(100), DataUtils.getBattValue(101)));
        // Input and expected icon at each band edge: up to 10 gives bt_0, 11 to 40 bt_1, 41 to 70
        // bt_2, and from 71 bt_3. The -1111 marker falls in the lowest band.
        int[][] batt = {{-1111, R.drawable.bt_0}, {10, R.drawable.bt_0}, {11, R.drawable.bt_1}, {40, R.drawable.bt_1},
                {41, R.drawable.bt_2}, {70, R.drawable.bt_2}, {71, R.drawable.bt_3}};
        for (int[] e : batt) assertEquals("battery " + e[0], e[1], DataUtils.battery2pic(e[0]));
        // 0 gives ble_signal_0; -1 to -70 gives ble_signal_3, -71 to -85 ble_signal_2, -86 to -99
        // ble_signal_1, and -100 ble_signal_0 again.
        int[][] rssi = {{0, R.drawable.ble_signal_0}, {-1, R.drawable.ble_signal_3}, {-70, R.drawable.ble_signal_3},
                {-71, R.drawable.ble_signal_2}, {-85, R.drawable.ble_signal_2}, {-86, R.drawable.ble_signal_1},
                {-99, R.drawable.ble_signal_1}, {-100, R.drawable.ble_signal_0}};
        for (int[] e : rssi) assertEquals("rssi " + e[0], e[1], DataUtils.rssi2pic(e[0]));
        // 0 and values above 100 such as 240 and 242 give picto_wifi_0; 1 to 33, 34 to 66 and 67
        // to 100 give levels 1 to 3.
        int[][] signal = {{0, R.drawable.picto_wifi_0}, {1, R.drawable.picto_wifi_1}, {33, R.drawable.picto_wifi_1},
                {34, R.drawable.picto_wifi_2}, {66, R.drawable.picto_wifi_2}, {67, R.drawable.picto_wifi_3},
                {100, R.drawable.picto_wifi_3}, {240, R.drawable.picto_wifi_0}, {242, R.drawable.picto_wifi_0}};
        for (int[] e : signal) assertEquals("signal " + e[0], e[1], DataUtils.signal2pic(e[0]));

        // With btLife 0 the scanned 55 is shown, and with -1111 the text is 0%. A scanned 200,
        // outside 0 to 100, also gives 0% and bt_0.
        Sprinkler s = new Sprinkler("n", "Valve", scan(55));
        s.btLife = 0;
        assertEquals("55%", s.getBleBattValue());
        s.btLife = -1111;
        assertEquals("0%", s.getBleBattValue());
        assertEquals("0%", scan(200).getBleBattValue());
        assertEquals(R.drawable.bt_0, scan(200).getBleBattResId());
    }

    private static SprinklerManager mgr() {
        return SprinklerManager.Companion.getInstance(context());
    }

    /** A new 0A02 goes through the app's setup; returned once its data is stored. */
    private static Sprinkler setUpNew() {
        // Advertised with NEW_DEVICE so MainActivity sets it up; three values are queued on the
        // valve-B cycle characteristic.
        RxBleDevice dev = addSprinkler(MAC_A, "0A02", NEW_DEVICE, "0000");
        dev.setCharacteristic(BleUUID.propToUUID.get(Property.GW_B_CYCLES), B_CYCLE, new byte[7], cycle(4, 1, 8, 0, 5));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil("the first write", () -> !dev.getWrites().isEmpty());
        // Advertises flag 0 once the setup writes have begun, as setUpAgain does.
        dev.setAdvertisement(advertisement("0A02", 0, 80, "0000"));
        // Done once the stored JSON contains B_CYCLE in hex, which shows that the valve-B cycles
        // reached the database.
        waitUntil("the data stored", () -> column("sprinkler", "data", MAC_A).toString().contains(DataUtils.bytesToHex(B_CYCLE)));
        return mgr().getSprinklerByMacAddress(MAC_A);
    }

    /** Advertises a new device until its setup starts, then waits until that run ends. */
    private static void setUpAgain(RxBleDevice dev) {
        // Write count so far, so only writes of the new run satisfy the first wait.
        int n = dev.getWrites().size();
        dev.setAdvertisement(advertisement("0A02", NEW_DEVICE, 80, "0000"));
        waitUntil("a setup", () -> dev.getWrites().size() > n);
        dev.setAdvertisement(advertisement("0A02", 0, 80, "0000"));
        // The run counts as ended when the last created ProgressDialog is no longer added.
        waitUntil("the run ended", () -> !ProgressDialog.getCurInstance().isAdded());
    }

    private static List<String> column(String table, String col, String mac) {
        List<String> out = new ArrayList<>();
        // Rows for one MAC in rowid order, which is insertion order; the helper and the cursor
        // both close with the try block.
        try (AquaStarDBHelper db = new AquaStarDBHelper(context()); Cursor c = db.getReadableDatabase().query(table,
                new String[]{col}, "mac_address=?", new String[]{mac}, null, null, "rowid")) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    private static List<String> names(List<ValveItem> valves) {
        return valves.stream().map(ValveItem::getName).collect(Collectors.toList());
    }

    private static List<Integer> indexes(Sprinkler s, int valve) {
        return s.getValves().get(valve).getCycles().stream().map(c -> c.index).collect(Collectors.toList());
    }

    private static List<ValveItem> valves(int n) {
        List<ValveItem> list = new ArrayList<>();
        // Ids start at 0 and names run Valve1, Valve2 and on, the same names the setup gives a
        // 0A02.
        for (int i = 0; i < n; i++) list.add(new ValveItem(i, "Valve" + (i + 1), "", MAC_A));
        return list;
    }

    private static Sprinkler sprinkler(int valves) {
        // Data "{}" stands for a sprinkler never read, so its blocks start empty.
        return new Sprinkler("n", "", MAC_A, "{}", "0000", valves(valves));
    }

    private static MyScanResult scan(int battery) {
        byte[] adv = advertisement("0A02", 0, battery, "0000");
        // The same advertisement and an RSSI of -60 feed both the device and the scan record.
        return new MyScanResult(context(), new ScanResult(new RxBleDevice(MAC_A, -60, adv), -60, new ScanRecord(adv)));
    }
}

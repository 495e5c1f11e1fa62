/*
 * Drives MainActivity end to end against simulated sprinklers under Robolectric, checking what the
 * screens show and what reaches the device. start launches Main2Activity and builds MainActivity
 * from the intent it starts, keeping the controller so tearDown can destroy it. startAndSetUp then
 * waits for the new-device setup, and open taps the sprinkler's row and waits for the valve page.
 * Tests read views directly and click buttons and dialog entries. They use waitUntil wherever the
 * app works off the main thread, and idle where only posted UI work is pending.
 */
package com.valtavia.app.aquastar;

import static com.valtavia.app.aquastar.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.polidea.rxandroidble3.RxBleDevice;
import com.valtavia.app.aquastar.data.Constants.BleUUID;
import com.valtavia.app.aquastar.data.Constants.BleUUID.Property;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.db.AquaStarDBHelper;
import com.valtavia.app.aquastar.view.ProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** MainActivity: opening a sprinkler, schedule writes, live values, the drawer, locks and delete. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Gateway A mode characteristic; byte 7 of its value is where the frequency choice lands.
     */
    private static final UUID GW_A = BleUUID.propToUUID.get(Property.GW_A_MODE);

    /**
     * Set only by start and null in tests that never call it, hence the check in tearDown.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        reset();
        allowScanning();
    }

    // Ends the activity, and with it the connection that would go on into the next test
    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void openingASprinklerShowsItsValvesAndTheirStatus() {
        RxBleDevice d = addSprinkler(MAC_A, "0A02", NEW_DEVICE, "0000");
        // Seconds since the epoch, the unit the info characteristics hold in these tests.
        long now = System.currentTimeMillis() / 1000;
        long rainEnd = now + 2 * 86400;
        // Manual info: first byte 1, then a big-endian 32-bit end time 3659 s ahead. That is 60
        // min 59 s, so valve 1 reads 60 min and some seconds left.
        d.setCharacteristic(BleUUID.MANUAL_INFO_UUID, ByteBuffer.allocate(20).put((byte) 1).putInt((int) now + 3659).array());
        // Rain delay info: a 16-byte block whose 32-bit value at offset 4 is an end two days
        // ahead, which valve 2's row shows as a date.
        d.setCharacteristic(BleUUID.RAIN_DELAY_INFO_UUID, ByteBuffer.allocate(16).putInt(4, (int) rainEnd).array());
        d.setCharacteristic(BleUUID.propToUUID.get(Property.RAINY), new byte[]{0, 24, 1, 24, 0, 24, 0, 24});
        MainActivity main = open(d, 2);

        RecyclerView valves = valveList(main);
        View a = row(valves, 0), b = row(valves, 1);
        assertEquals("Valve Timer 2", text(a, R.id.device_name));
        assertEquals("80%", text(a, R.id.bt));
        assertEquals(R.drawable.ble_signal_3, pic(a, R.id.ble_signal));
        // Only the first row carries the sprinkler's BLE status; the second row hides it.
        assertEquals(View.GONE, b.findViewById(R.id.ble_status).getVisibility());
        assertEquals("Valve1", text(a, R.id.valve_name));
        assertEquals("Valve2", text(b, R.id.valve_name));
        assertEquals(main.getString(R.string.valve_status_state_1), text(a, R.id.valve_status_title));
        assertTrue(text(a, R.id.valve_status_valve), text(a, R.id.valve_status_valve).matches("60 min \\d+ s left"));
        assertEquals(main.getString(R.string.valve_status_state_3), text(b, R.id.valve_status_title));
        // The expected text uses whichever of the 24-hour and 12-hour formats the device setting
        // picks, as the app does.
        String format = main.getString(DateFormat.is24HourFormat(main)
                ? R.string.valve_rain_delay_date_format_24h : R.string.valve_rain_delay_date_format);
        assertEquals(new SimpleDateFormat(format).format(new Date(rainEnd * 1000)), text(b, R.id.valve_status_valve));
    }

    /**
     * Advertised without NEW_DEVICE, so it has never been read. Opening it must fill gateway 1
     * with a frequency of 24 and give valve 2 a status.
     */
    @Test
    public void openingASprinklerNeverReadReadsItsSettingsFirst() {
        addSprinkler(MAC_A, "0A02", 0, "0000");
        MainActivity main = start();
        RecyclerView rows = openFirst(main);
        assertEquals(24, SprinklerManager.Companion.getInstance(context()).getSprinklerByMacAddress(MAC_A).getGwFreq(1));
        assertFalse(text(row(rows, 1), R.id.valve_status_title).isEmpty());
    }

    @Test
    public void storedSprinklerOpensBeforeItsFirstAdvertisement() throws Exception {
        RxBleDevice d = addSprinkler(MAC_A, "0A02", NEW_DEVICE, "0000");
        startAndSetUp(d);
        // The first activity is destroyed before reset, so the next start relies only on what was
        // stored.
        controller.pause().stop().destroy();
        reset();
        // in range, but no advertisement of it is taken yet; its sensors report 0
        byte[] adv = d.getAdvertisement();
        // Bytes 7 and 8 become 0xFF and the sensor characteristic all zeros; both the valve row
        // and the frequency page must show 0% for the sensor battery.
        adv[7] = adv[8] = (byte) 0xFF;
        d.setAdvertisement(adv);
        d.setCharacteristic(BleUUID.propToUUID.get(Property.SENSOR), new byte[12]);
        MyApplication.getRxBleClient(context()).addSimulatedDevice(d);
        MainActivity main = start();
        RecyclerView rows = openFirst(main);
        assertEquals("0%", text(row(rows, 0), R.id.sensor_batt));
        row(rows, 0).findViewById(R.id.enter_btn).performClick();
        // The fragment is looked up before its page shows, so the wait checks both the pager
        // position and the text.
        View freq = page(main, FreqencySettingFragment.class).getView();
        waitUntil("the frequency page", () -> pager(main).getCurrentItem() == 2 && text(freq, R.id.sensor_batt).equals("0%"));
    }

    @Test
    public void frequencyChangeIsWrittenAndSurvivesARestart() throws Exception {
        RxBleDevice d = addSprinkler(MAC_A, "0A02", NEW_DEVICE, "0000");
        MainActivity main = open(d, 2);
        row(valveList(main), 0).findViewById(R.id.enter_btn).performClick();
        waitUntil("the frequency page", () -> pager(main).getCurrentItem() == 2);

        page(main, FreqencySettingFragment.class).getView().findViewById(R.id.frequency).performClick();
        // Choosing 2 days must write 48, which is 2 × 24, to byte 7 of gateway A, and that write
        // must be the last one in the log.
        choose(main, "adjust" + R.string.frequency, main.getString(R.string.xday, 2));
        waitUntil("the write", () -> d.getCharacteristic(GW_A)[7] == 48);
        List<UUID> writes = d.getWrites();
        assertEquals(GW_A, writes.get(writes.size() - 1));

        // After reset the stored sprinkler still holds 48 for gateway 0.
        reset();
        assertEquals(48, SprinklerManager.Companion.getInstance(context()).getSprinklerByMacAddress(MAC_A).getGwFreq(0));
    }

    @Test
    public void liveValuesShowAndFollowTheDevice() {
        RxBleDevice d = addSprinkler(MAC_A, "0A04", NEW_DEVICE, "0000");
        MainActivity main = open(d, 4);
        RecyclerView valves = valveList(main);
        assertEquals("90%", text(row(valves, 0), R.id.sensor_batt));
        assertEquals(R.drawable.picto_wifi_3, pic(row(valves, 0), R.id.sensor_rssi));
        row(valves, 0).findViewById(R.id.enter_btn).performClick();
        View freq = page(main, FreqencySettingFragment.class).getView();
        waitUntil("the frequency page values", () -> pager(main).getCurrentItem() == 2
                && text(freq, R.id.bt).equals("80 %") && text(freq, R.id.sensor_batt).equals("90%"));
        assertEquals(R.drawable.ble_signal_3, pic(freq, R.id.ble_signal));

        // Every source changes at once. -90 maps to ble_signal_1, battery 30 shows as "30 %" on
        // the page and "30%" in the row, and the sensor block gives 20% and picto_wifi_1. Both the
        // frequency page and the valve row must follow.
        d.setRssi(-90);
        d.setAdvertisement(advertisement("0A04", 0, 30, "0000"));
        d.setCharacteristic(BleUUID.propToUUID.get(Property.BATTERY), new byte[]{30});
        d.setCharacteristic(BleUUID.propToUUID.get(Property.SENSOR), new byte[]{20, 30, 20, 90, 30, 80, 90, 30, 80, 90, 30, 80});
        waitUntil("the new values", () -> text(freq, R.id.bt).equals("30 %") && text(freq, R.id.sensor_batt).equals("20%")
                && pic(freq, R.id.ble_signal) == R.drawable.ble_signal_1 && pic(freq, R.id.sensor_rssi) == R.drawable.picto_wifi_1
                && text(row(valves, 0), R.id.bt).equals("30%") && text(row(valves, 0), R.id.sensor_batt).equals("20%")
                && pic(row(valves, 0), R.id.ble_signal) == R.drawable.ble_signal_1);
    }

    @Test
    public void drawerListsSprinklersValvesAndLocks() {
        RxBleDevice a = addSprinkler(MAC_A, "0A02", NEW_DEVICE, "1234");
        addSprinkler(MAC_B, "0A01", 0, "5678");
        MainActivity main = open(a, 2);
        ExpandableListView drawer = main.findViewById(R.id.drawer_list);
        ExpandableListAdapter menu = (ExpandableListAdapter) drawer.getExpandableListAdapter();

        // One header group plus one group per sprinkler. Group 1 hides its lock icon and group 2
        // shows it; the 0A02 has two valves and the 0A01 one.
        assertEquals(3, menu.getGroupCount());
        assertEquals("Device list", ((MainActivity.MenuHeaderItem) menu.getGroup(0)).getName());
        assertEquals(View.INVISIBLE, menu.getGroupView(1, false, null, drawer).findViewById(R.id.lock).getVisibility());
        assertEquals(View.VISIBLE, menu.getGroupView(2, false, null, drawer).findViewById(R.id.lock).getVisibility());
        assertEquals(2, menu.getChildrenCount(1));
        assertEquals(1, menu.getChildrenCount(2));
        assertEquals("Valve2", ((MainActivity.MenuHeaderItem) menu.getChild(1, 1)).getName());

        // With group 1 expanded the flat positions are header 0, group 1 at 1, and its children at
        // 2 and 3, so position 3 is Valve2. The selected valve becomes position 1 and the pager
        // moves to page 2, while position 0, the header, returns to page 0.
        drawer.expandGroup(1);
        drawer.performItemClick(null, 3, 1);
        assertSame(SprinklerManager.Companion.getInstance(context()).getValveByValvePosition(MAC_A, 1), MainActivity.mSelectedValve);
        assertEquals(2, pager(main).getCurrentItem());
        drawer.performItemClick(null, 0, 0);
        assertEquals(0, pager(main).getCurrentItem());
    }

    @Test
    public void lockedSprinklerAsksForItsPasswordBeforeEditing() {
        addSprinkler(MAC_B, "0A02", 0, "5678");
        MainActivity main = start();
        RecyclerView list = StartTest.sprinklerList(main);
        waitUntil("a row", () -> list.getChildCount() == 1);

        // A wrong password raises a toast and opens no settings dialog; the right one opens a
        // dialog titled with the sprinkler's name.
        editAndEnter(main, list, "1111");
        assertEquals(main.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("SettingDialog"));

        editAndEnter(main, list, "5678");
        DialogFragment settings = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("SettingDialog");
        assertEquals("Edit Valve Timer 2", text(settings.getDialog().getWindow().getDecorView(), R.id.dialog_title));
    }

    @Test
    public void deleteRemovesTheSprinklerFromListDrawerAndDatabase() {
        addSprinkler(MAC_A, "0A02", 0, "0000");
        MainActivity main = start();
        RecyclerView list = StartTest.sprinklerList(main);
        // Waits for one sprinkler row, its two valve rows and the list row together.
        waitUntil("the stored sprinkler", () -> rows("sprinkler") == 1 && rows("valve") == 2 && list.getChildCount() == 1);
        ExpandableListView drawer = main.findViewById(R.id.drawer_list);
        // The header group plus the one sprinkler.
        assertEquals(2, drawer.getExpandableListAdapter().getGroupCount());

        list.getChildAt(0).findViewById(R.id.edit_btn).performClick();
        choose(main, "SettingDialog", main.getString(R.string.delete_device));
        // Checked at once: the scan finds the sprinkler in range again later
        assertEquals(0, list.getAdapter().getItemCount());
        assertNull(SprinklerManager.Companion.getInstance(context()).getSprinklerByMacAddress(MAC_A));
        assertEquals(1, drawer.getExpandableListAdapter().getGroupCount());
        assertEquals(0, rows("sprinkler"));
        assertEquals(0, rows("valve"));
    }

    @Test
    public void withoutAConnectionNothingIsWritten() {
        RxBleDevice d = addSprinkler(MAC_A, "0A02", NEW_DEVICE, "0000");
        MainActivity main = startAndSetUp(d);
        // Write count after setup. Opening the frequency page from the drawer and changing the
        // frequency must not add to it.
        int written = d.getWrites().size();
        ExpandableListView drawer = main.findViewById(R.id.drawer_list);
        drawer.expandGroup(1);
        // Flat position 2 with group 1 expanded is the first valve.
        drawer.performItemClick(null, 2, 0);
        idle();
        page(main, FreqencySettingFragment.class).getView().findViewById(R.id.frequency).performClick();
        choose(main, "adjust" + R.string.frequency, main.getString(R.string.xday, 2));
        idle();
        assertEquals(written, d.getWrites().size());

        // With the device gone, tapping its row must end in the connection-failed toast and leave
        // the current MAC address empty.
        MyApplication.getRxBleClient(context()).removeSimulatedDevice(MAC_A);
        StartTest.sprinklerList(main).getChildAt(0).performClick();
        waitUntil("the failure", () -> main.getString(R.string.connection_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", main.getCurrentMacAddress());
    }

    @Test
    public void valvesNeedToReadGivesEachValveOnceInOrder() {
        // next hands out 0 and 1, then -1 on every later call; with zero valves the first call
        // already gives -1.
        MainActivity.ValvesNeedToRead valves = new MainActivity.ValvesNeedToRead(2);
        assertEquals(0, valves.next());
        assertEquals(1, valves.next());
        assertEquals(-1, valves.next());
        assertEquals(-1, valves.next());
        assertEquals(-1, new MainActivity.ValvesNeedToRead(0).next());
    }

    /** As StartTest.start, keeping the activity's controller. */
    private MainActivity start() {
        // Main2Activity starts MainActivity by intent, and that intent is replayed into a
        // controller the test keeps.
        Main2Activity launcher = Robolectric.buildActivity(Main2Activity.class).setup().get();
        waitUntil("MainActivity started", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivity()).setup();
        return controller.get();
    }

    /** Starts the app and lets the new-device setup of the sprinkler finish. */
    private MainActivity startAndSetUp(RxBleDevice d) {
        SprinklerManager m = SprinklerManager.Companion.getInstance(context());
        MainActivity main = start();
        waitUntil("the sprinkler", () -> m.getSprinklerByMacAddress(d.getMacAddress()) != null);
        byte[] adv = d.getAdvertisement();
        // Zeroes byte 9 of the advertisement, then waits until valve 0 holds two cycles and the
        // last progress dialog is no longer added.
        adv[9] = 0;
        d.setAdvertisement(adv);
        waitUntil("the setup", () -> m.getSprinklerByMacAddress(d.getMacAddress()).getValves().get(0).getCycles().size() == 2
                && !ProgressDialog.getCurInstance().isAdded());
        return main;
    }

    /** Sets the sprinkler up, then taps its row. */
    private MainActivity open(RxBleDevice d, int valves) {
        String mac = d.getMacAddress();
        SprinklerManager m = SprinklerManager.Companion.getInstance(context());
        MainActivity main = startAndSetUp(d);
        RecyclerView list = StartTest.sprinklerList(main);
        // The row position is the sprinkler's index in SprinklerManager's list, so the tap lands
        // on the row of the list the manager keeps.
        int pos = m.getList().indexOf(m.getSprinklerByMacAddress(mac));
        waitUntil("the row", () -> list.findViewHolderForAdapterPosition(pos) != null);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
        RecyclerView rows = valveList(main);
        // The valve page is ready when the current MAC is this sprinkler, the pager is on page 1,
        // and the adapter holds one row per valve.
        waitUntil("the valve page", () -> mac.equals(main.getCurrentMacAddress())
                && pager(main).getCurrentItem() == 1 && rows.getChildCount() > 0 && rows.getAdapter().getItemCount() == valves);
        return main;
    }

    /** Taps the first sprinkler of the list and waits for its two valves. */
    private static RecyclerView openFirst(MainActivity main) {
        RecyclerView list = StartTest.sprinklerList(main);
        waitUntil("the row", () -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        RecyclerView rows = valveList(main);
        // Exactly two rows, as a 0A02 has.
        waitUntil("the valve page", () -> MAC_A.equals(main.getCurrentMacAddress()) && rows.getChildCount() == 2);
        return rows;
    }

    private static void editAndEnter(MainActivity main, RecyclerView list, String pw) {
        // The edit button opens PasswordDialog, and the password goes into the second child of its
        // fields.
        list.getChildAt(0).findViewById(R.id.edit_btn).performClick();
        idle();
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PasswordDialog");
        ViewGroup fields = f.getDialog().findViewById(R.id.dialog_fields);
        ((EditText) fields.getChildAt(1)).setText(pw);
        f.getDialog().findViewById(R.id.dialog_ok).performClick();
        idle();
    }

    // Checks the item in the list dialog with this tag and confirms
    private static void choose(MainActivity main, String tag, String item) {
        idle();
        // The caller passes the tag; the frequency dialog's tag is "adjust" followed by the string
        // resource id as a number.
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        ListView items = f.getDialog().findViewById(R.id.dialog_list);
        // The entry is found by its text in the adapter, checked as a tap would check it, and
        // confirmed with the dialog's own OK button.
        items.setItemChecked(((ArrayAdapter<String>) items.getAdapter()).getPosition(item), true);
        f.getDialog().findViewById(R.id.dialog_ok).performClick();
    }

    private static long rows(String table) {
        try (AquaStarDBHelper db = new AquaStarDBHelper(context())) {
            // Counts every row of the table, whatever its MAC.
            return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table);
        }
    }

    private static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        // Returns the first fragment of the given type. If there is none, an AssertionError names
        // the type.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView valveList(MainActivity main) {
        return page(main, ValveFragment.class).getView().findViewById(R.id.list);
    }

    private static ViewPager pager(MainActivity main) {
        return main.findViewById(R.id.pager);
    }

    private static View row(RecyclerView list, int pos) {
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int pic(View root, int id) {
        // The resource id the drawable was created from, read through Robolectric's shadow, so
        // icons compare as R.drawable ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void idle() {
        // Runs the tasks already posted to the main looper, such as dialog transactions and click
        // handlers, without waiting on background work.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

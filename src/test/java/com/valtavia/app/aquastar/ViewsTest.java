/*
 * Drives MainActivity under Robolectric against simulated sprinklers. It checks the sprinkler
 * list, the edit and setting dialogs and the valve schedule page on screen, in the SQLite tables
 * and in the characteristics written to the device. Each test adds devices with TestSupport
 * helpers and starts the activity through start() or startNewDevice(). It then clicks views and
 * answers dialogs through helpers that poll the UI with waitUntil. The fields ctl and main hold
 * the activity the current test started, and tearDown winds it down and restores the default time
 * zone that valveSchedule changes.
 */
package com.valtavia.app.aquastar;

import static com.valtavia.app.aquastar.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.polidea.rxandroidble3.RxBleDevice;
import com.valtavia.app.aquastar.data.Constants.BleUUID;
import com.valtavia.app.aquastar.data.Constants.BleUUID.Property;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.db.AquaStarDBHelper;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.valtavia.app.aquastar.utils.FileUtils;
import com.valtavia.app.aquastar.view.EditDialog;
import com.valtavia.app.aquastar.view.ProgressDialog;
import com.valtavia.app.aquastar.view.SettingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Supplier;

/** The sprinkler list, the edit dialogs of sprinklers and valves, and the valve schedule page. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Captured when the test instance is built, before valveSchedule replaces the default zone, so
     * tearDown can put it back for the tests that run after it in the same JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        reset();
        allowScanning();
        // FileProvider keeps the roots of the first test's folders
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private and static, so setAccessible opens it and get(null) reads the one
        // shared map; once it is cleared, the next FileProvider lookup builds its roots again from
        // the current test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        // ctl stays null when a test ended before start(); otherwise the started activity is
        // paused, stopped and destroyed before the next test.
        if (ctl != null) ctl.pause().stop().destroy();
        TimeZone.setDefault(zone);
    }

    @Test
    public void listShowsRowsLockAndScanningIndicator() {
        RxBleDevice a = addSprinkler(MAC_A, "0A02", 0, "0000");
        RxBleDevice b = addSprinkler(MAC_B, "0A01", 0, "1234");
        // b's advertisement carries 30 and 1234 and its signal is -90, which row 1 shows as 30%,
        // bt_1, ble_signal_1 and a visible lock; a keeps 0000 and its lock stays invisible.
        b.setAdvertisement(advertisement("0A01", 0, 30, "1234"));
        b.setRssi(-90);
        MainActivity m = start();
        RecyclerView list = StartTest.sprinklerList(m);
        View progress = ((View) list.getParent()).findViewById(R.id.progress);
        // Rows and the hidden indicator appear only after scan rounds, so both are polled for
        // rather than read at once.
        waitUntil("two rows", () -> list.getChildCount() == 2 && progress.getVisibility() == View.GONE);

        assertRow(list.getChildAt(0), "Valve Timer 2", "80%", R.drawable.bt_3, R.drawable.ble_signal_3, View.INVISIBLE);
        assertRow(list.getChildAt(1), "Valve Timer 1", "30%", R.drawable.bt_1, R.drawable.ble_signal_1, View.VISIBLE);

        byte[] bad = advertisement("0A02", 0, 80, "0000");
        // With this byte zeroed in both devices' advertisements the indicator shows again;
        // restoring a's advertisement alone is enough to hide it.
        bad[4] = 0;
        a.setAdvertisement(bad);
        b.setAdvertisement(bad);
        waitUntil("indicator shown", () -> progress.getVisibility() == View.VISIBLE);
        a.setAdvertisement(advertisement("0A02", 0, 80, "0000"));
        waitUntil("indicator hidden", () -> progress.getVisibility() == View.GONE);
    }

    @Test
    public void renameSprinkler() {
        addSprinkler(MAC_A, "0A02", 0, "0000");
        MainActivity m = start();
        RecyclerView list = StartTest.sprinklerList(m);
        sprinklerMenu(m, R.string.change_name);
        type(m, "Lawn");
        waitUntil("renamed row", () -> text(row(list, 0), R.id.device_name).equals("Lawn"));
        assertEquals("Lawn", stored("select name from sprinkler where mac_address=?", MAC_A));

        sprinklerMenu(m, R.string.change_name);
        // An empty name closes the dialog without changing the row or the stored name.
        EditDialog d = type(m, "");
        waitUntil("closed", () -> !d.isAdded());
        assertEquals("Lawn", text(row(list, 0), R.id.device_name));
        assertEquals("Lawn", stored("select name from sprinkler where mac_address=?", MAC_A));
    }

    @Test
    public void changeSprinklerPassword() {
        RxBleDevice d = startNewDevice();
        MainActivity m = main;
        open(m);
        int before = d.getWrites().size();
        sprinklerMenu(m, R.string.change_password);
        // The first field is left as it is and the second gets a three-character password, which
        // the dialog does not accept, so it stays showing.
        EditDialog dialog = type(m, null, "123");
        waitUntil("still open", () -> dialog.getDialog().isShowing());

        // The same dialog is still on top, so this fills it again; the four-digit password is in
        // memory and in the table as soon as OK returns, while the device write is waited for
        // below.
        type(m, null, "4321");
        assertEquals("4321", manager().getSprinklerByMacAddress(MAC_A).getPwInString());
        assertEquals("4321", stored("select password from sprinkler where mac_address=?", MAC_A));
        UUID pw = BleUUID.propToUUID.get(Property.PW);
        waitUntil("PW written", () -> "4321".equals(new String(d.getCharacteristic(pw))) && !dialog.isAdded());
        // Exactly one write happened since the menu was opened, and it went to the password
        // characteristic.
        assertEquals(Collections.singletonList(pw), d.getWrites().subList(before, d.getWrites().size()));
    }

    @Test
    public void changeSprinklerPhoto() throws Exception {
        addSprinkler(MAC_A, "0A02", 0, "0000");
        MainActivity m = start();
        SprinklerContent.Sprinkler s = manager().getSprinklerByMacAddress(MAC_A);
        // The recreate supplier gives photos the activity that replaces the current one, for the
        // step where the activity is rebuilt behind the picker.
        photos(m, () -> ctl.recreate().get(), () -> sprinklerMenu(m, R.string.change_photo), s::getPic,
                () -> stored("select pic from sprinkler where mac_address=?", MAC_A));
    }

    @Test
    public void aboutShowsTheDeviceInfo() {
        startNewDevice();
        MainActivity m = main;
        sprinklerMenu(m, R.string.about);
        // The about dialog appears asynchronously, so the latest dialog is polled until it has a
        // message view.
        waitUntil("about", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Acmeo comes from the MANUFACTURE characteristic that startNewDevice stores.
        assertEquals("FW: 1.0.3\nHW: 2.1\nModel: 0A02\nMaker: Acmeo", msg.getText().toString());
    }

    @Test
    public void editValve() throws Exception {
        startNewDevice();
        MainActivity m = main;
        open(m);
        RecyclerView valves = page(m, ValveFragment.class).findViewById(R.id.list);
        String sql = "select name from valve where valve_id=1 and mac_address=?";
        // Changes only the stored name, so the next two renames show whether they reach the
        // database.
        exec("update valve set name='X' where valve_id=1");
        valveMenu(m, R.string.change_name);
        type(m, "");
        valveMenu(m, R.string.change_name);
        // Valve2 is the name row 1 already shows, so this rename leaves the stored X in place, as
        // the next assert checks.
        type(m, "Valve2");
        assertEquals("X", stored(sql, MAC_A));
        valveMenu(m, R.string.change_name);
        type(m, "Roses");
        waitUntil("renamed row", () -> text(row(valves, 1), R.id.valve_name).equals("Roses"));
        assertEquals("Roses", stored(sql, MAC_A));

        SprinklerContent.Sprinkler s = manager().getSprinklerByMacAddress(MAC_A);
        // Index 1 is the valve in row 1, the one valveMenu edits.
        photos(m, () -> ctl.recreate().get(), () -> valveMenu(m, R.string.change_photo), () -> s.getValves().get(1).pic,
                () -> stored("select pic from valve where valve_id=1 and mac_address=?", MAC_A));
    }

    @Test
    public void valveSchedule() {
        // A zone with a half-hour offset makes any conversion through the local zone show up in
        // the start time written to the device.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        RxBleDevice d = startNewDevice();
        MainActivity m = main;
        open(m);
        // enter_btn on row 1 opens the schedule page of the second valve, which starts at 20 min,
        // 1 day(s) and 7:00.
        row(page(m, ValveFragment.class).findViewById(R.id.list), 1).findViewById(R.id.enter_btn).performClick();
        View p = page(m, FreqencySettingFragment.class);
        waitUntil("valve B shown", () -> text(p, R.id.valve_name).equals("Valve2"));
        View dur = p.findViewById(R.id.duration), freq = p.findViewById(R.id.frequency), start = p.findViewById(R.id.start_time);
        assertShown(p, "20 min", "1 day(s)", 7, 0);
        // Writes are counted from here so only the schedule changes are measured.
        int before = d.getWrites().size();

        dur.performClick();
        choose(m, "15 min");
        freq.performClick();
        choose(m, "2 day(s)");
        start.performClick();
        time(m, 7, 30);
        assertShown(p, "15 min", "2 day(s)", 7, 30);
        dur.performClick();
        choose(m, "15 min");
        freq.performClick();
        choose(m, "2 day(s)");
        start.performClick();
        // Choosing the values already shown, and a time with hour -1 that keeps 7:30, writes
        // nothing; only the 16 min change after them is written, so the count is 3 + 1 = 4 writes.
        time(m, -1, 0);
        dur.performClick();
        choose(m, "16 min");
        assertShown(p, "16 min", "2 day(s)", 7, 30);

        // Waits for duration 16 at offset 5 of the B block, then checks the other fields of that
        // same block.
        ByteBuffer gw = written(d, BleUUID.GATEWAY_B_MODE_UUID, 16);
        assertEquals(Collections.nCopies(4, BleUUID.GATEWAY_B_MODE_UUID), d.getWrites().subList(before, d.getWrites().size()));
        // Offset 1 holds 7:30 today counted as if it were UTC, so under GMT+05:30 the device gets
        // the local wall time, not the instant.
        assertEquals(LocalDate.now().atTime(7, 30).toEpochSecond(ZoneOffset.UTC), gw.getInt(1));
        // 48 after choosing 2 day(s) here, and 12 after 12 hour(s) in the next test, both equal
        // the chosen interval in hours.
        assertEquals(48, gw.get(7));
    }

    @Test
    public void emptyChoiceKeepsDialogsOpenAndEachRowSetsItsOwnValue() {
        RxBleDevice d = startNewDevice();
        MainActivity m = main;
        open(m);
        // OK with nothing checked leaves the sprinkler menu open; choosing change_photo then opens
        // the photo menu, which also stays open when empty and is cancelled.
        row(StartTest.sprinklerList(m), 0).findViewById(R.id.edit_btn).performClick();
        stays(m);
        choose(m, m.getString(R.string.change_photo));
        cancel(stays(m));
        row(page(m, ValveFragment.class).findViewById(R.id.list), 0).findViewById(R.id.edit_btn).performClick();
        stays(m);
        choose(m, m.getString(R.string.change_photo));
        cancel(stays(m));

        row(page(m, ValveFragment.class).findViewById(R.id.list), 0).findViewById(R.id.enter_btn).performClick();
        View p = page(m, FreqencySettingFragment.class);
        waitUntil("valve A shown", () -> text(p, R.id.valve_name).equals("Valve1"));
        int before = d.getWrites().size();
        p.findViewById(R.id.duration).performClick();
        // An empty OK then cancel on each setting dialog must leave the shown values as they were.
        cancel(stays(m));
        p.findViewById(R.id.frequency).performClick();
        cancel(stays(m));
        assertShown(p, "20 min", "1 day(s)", 7, 0);

        p.findViewById(R.id.frequency).performClick();
        choose(m, "12 hour(s)");
        p.findViewById(R.id.duration).performClick();
        choose(m, "60 min");
        assertShown(p, "60 min", "12 hour(s)", 7, 0);
        // The valve in row 0 is written to the A block, where 60 lands at offset 5.
        ByteBuffer gw = written(d, BleUUID.GATEWAY_A_MODE_UUID, 60);
        assertEquals(12, gw.get(7));
        // Only the two real choices wrote, so the empty and cancelled dialogs above wrote nothing.
        assertEquals(before + 2, d.getWrites().size());
    }

    // ---- helpers

    private ActivityController<MainActivity> ctl;
    /**
     * Set by start(); tests that use startNewDevice read it here because that helper returns the
     * device instead.
     */
    private MainActivity main;

    /**
     * setup() runs create, start and resume, and the controller is kept so tearDown and recreate
     * drive the same activity.
     */
    private MainActivity start() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        return main = ctl.get();
    }

    private static SprinklerManager manager() {
        return SprinklerManager.Companion.getInstance(context());
    }

    /** A new sprinkler goes through the app's setup, which reads all its blocks. */
    private RxBleDevice startNewDevice() {
        RxBleDevice d = addSprinkler(MAC_A, "0A02", NEW_DEVICE, "0000");
        // the app shows the first 5 characters of the maker
        d.setCharacteristic(BleUUID.propToUUID.get(Property.MANUFACTURE), "Acmeo".getBytes());
        start();
        // Setup counts as under way once DEVICE_USER_NAME has been written; the advertisement is
        // then swapped for one with 0 in place of NEW_DEVICE, and the progress dialog must go
        // away.
        waitUntil("setup writes", () -> d.getWrites().contains(BleUUID.DEVICE_USER_NAME_UUID));
        d.setAdvertisement(advertisement("0A02", 0, 80, "0000"));
        waitUntil("setup done", () -> !ProgressDialog.getCurInstance().isAdded());
        return d;
    }

    private static void open(MainActivity m) {
        row(StartTest.sprinklerList(m), 0).performClick();
        // getCurrentMacAddress turning to MAC_A is the sign that clicking the first row has
        // connected.
        waitUntil("connected", () -> MAC_A.equals(m.getCurrentMacAddress()));
    }

    private static void sprinklerMenu(MainActivity m, int item) {
        row(StartTest.sprinklerList(m), 0).findViewById(R.id.edit_btn).performClick();
        choose(m, m.getString(item));
    }

    private static void valveMenu(MainActivity m, int item) {
        // Row 1 means every valve menu call edits the second valve.
        row(page(m, ValveFragment.class).findViewById(R.id.list), 1).findViewById(R.id.edit_btn).performClick();
        choose(m, m.getString(item));
    }

    /**
     * Albums, camera, then preset: each sets the picture in memory and in the database, also when
     * the activity is recreated behind the picker.
     */
    private static void photos(MainActivity m, Supplier<MainActivity> recreate, Runnable menu, Supplier<String> pic,
                               Supplier<String> stored) throws Exception {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Camera";
        // Robolectric's package manager has no camera app, so this entry lets an
        // ACTION_IMAGE_CAPTURE intent resolve to an activity.
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        menu.run();
        choose(m, m.getString(R.string.albums));
        File img = File.createTempFile("picked", ".jpg");
        answer(m, new Intent().setData(Uri.fromFile(img)));
        assertEquals("file://" + img.getPath(), pic.get());
        assertEquals(pic.get(), stored.get());

        menu.run();
        choose(m, m.getString(R.string.camera));
        // The camera result has no data; the picture comes from the file given in EXTRA_OUTPUT,
        // whose path FileUtils reports.
        Intent shot = answer(m, null);
        assertNotNull(shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(new File(FileUtils.getCurrentPhotoPath()).exists());
        assertEquals("file://" + FileUtils.getCurrentPhotoPath(), pic.get());
        assertEquals(pic.get(), stored.get());

        menu.run();
        choose(m, m.getString(R.string.pre_set_photo));
        // The preset choice clears the picture to an empty string in memory and in the table.
        assertEquals("", pic.get());
        assertEquals("", stored.get());

        menu.run();
        choose(m, m.getString(R.string.albums));
        // The picker is started by the old activity, but its result goes to the one recreate
        // returns, matched by the same request code.
        waitUntil("a picker", () -> shadowOf(m).peekNextStartedActivityForResult() != null);
        int request = shadowOf(m).getNextStartedActivityForResult().requestCode;
        shadowOf(recreate.get()).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        assertEquals("file://" + img.getPath(), pic.get());
        assertEquals(pic.get(), stored.get());
    }

    private static Intent answer(MainActivity m, Intent data) {
        // Polled because the picker starts only after the menu click is handled; receiveResult
        // routes the answer back through the started intent.
        waitUntil("a picker", () -> shadowOf(m).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        shadowOf(m).receiveResult(r.intent, Activity.RESULT_OK, data);
        // Returned so callers can check what the app asked the picker for.
        return r.intent;
    }

    /** Waits until the device holds the gateway block with this duration. */
    private static ByteBuffer written(RxBleDevice d, UUID gw, int duration) {
        // ByteBuffer reads big-endian by default, so the duration is the two bytes at offsets 5
        // and 6.
        waitUntil("gateway written", () -> ByteBuffer.wrap(d.getCharacteristic(gw)).getShort(5) == duration);
        // getCharacteristic returns a fresh copy, and the wrapped buffer starts at position 0, so
        // callers read by absolute offset.
        return ByteBuffer.wrap(d.getCharacteristic(gw));
    }

    private static View page(MainActivity m, Class<? extends Fragment> c) {
        for (Fragment f : m.getSupportFragmentManager().getFragments()) {
            // The first fragment of the class wins; its view is the page root the other helpers
            // search.
            if (c.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + c.getSimpleName());
    }

    private static View row(RecyclerView list, int i) {
        // RecyclerView children are only the attached rows, so index i is valid once more than i
        // rows exist.
        waitUntil("row " + i, () -> list.getChildCount() > i);
        return list.getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void assertRow(View row, String name, String batt, int battIcon, int signal, int lock) {
        assertEquals(name, text(row, R.id.device_name));
        TextView bt = row.findViewById(R.id.bt);
        assertEquals(batt, bt.getText().toString());
        // Index 0 of getCompoundDrawables is the left drawable, which holds the battery icon;
        // drawables are compared by the resource id Robolectric recorded when creating them.
        assertEquals(battIcon, shadowOf(bt.getCompoundDrawables()[0]).getCreatedFromResId());
        assertEquals(signal, shadowOf(((ImageView) row.findViewById(R.id.ble_signal)).getDrawable()).getCreatedFromResId());
        assertEquals(lock, row.findViewById(R.id.lock).getVisibility());
    }

    private static void assertShown(View page, String duration, String freq, int h, int min) {
        assertEquals(duration, text(page.findViewById(R.id.duration), R.id.item_second_text));
        assertEquals(freq, text(page.findViewById(R.id.frequency), R.id.item_second_text));
        // The expected time is formatted by the app's own DateUtils, so the check holds whatever
        // time format the context uses.
        assertEquals(DateUtils.getTime(context(), h, min), text(page.findViewById(R.id.start_time), R.id.item_second_text));
    }

    private static <T extends DialogFragment> T top(MainActivity m, Class<T> c) {
        // A one-element array lets the lambda hand back its match; it is reset on every poll.
        Object[] found = new Object[1];
        waitUntil("a " + c.getSimpleName(), () -> {
            found[0] = null;
            for (Fragment f : m.getSupportFragmentManager().getFragments()) {
                // The last match in the fragment list is kept, so the newest added dialog of the
                // class is returned, skipping ones being removed.
                if (c.isInstance(f) && f.isAdded() && !f.isRemoving()) found[0] = f;
            }
            return found[0] != null;
        });
        return c.cast(found[0]);
    }

    /** Checks the item (none for null) and presses OK. */
    private static SettingDialog choose(MainActivity m, String item) {
        SettingDialog d = top(m, SettingDialog.class);
        ListView list = d.getView().findViewById(R.id.dialog_list);
        // Clears any earlier check so that a null item presses OK with nothing checked.
        list.clearChoices();
        if (item != null) {
            int i = 0;
            while (!item.equals(list.getAdapter().getItem(i))) i++;
            list.setItemChecked(i, true);
        }
        d.getView().findViewById(R.id.dialog_ok).performClick();
        return d;
    }

    private static SettingDialog stays(MainActivity m) {
        SettingDialog d = choose(m, null);
        waitUntil("still open", () -> d.isAdded() && d.getDialog().isShowing());
        return d;
    }

    private static void cancel(DialogFragment d) {
        d.getView().findViewById(R.id.dialog_cancel).performClick();
        waitUntil("closed", () -> !d.isAdded());
    }

    /** Sets the time (hour < 0 keeps the one shown) and presses OK. */
    private static void time(MainActivity m, int hour, int minute) {
        SettingDialog d = top(m, SettingDialog.class);
        TimePicker t = d.getView().findViewById(R.id.dialog_time);
        if (hour >= 0) {
            t.setHour(hour);
            t.setMinute(minute);
        }
        d.getView().findViewById(R.id.dialog_ok).performClick();
    }

    /** Fills the dialog's fields in order (null leaves one as it is) and presses OK. */
    private static EditDialog type(MainActivity m, String... texts) {
        EditDialog d = top(m, EditDialog.class);
        LinearLayout fields = d.getView().findViewById(R.id.dialog_fields);
        int k = 0;
        for (int i = 0; i < fields.getChildCount(); i++) {
            // k counts only EditText children, so texts needs one entry per field in order; the &&
            // keeps k from moving on other views, and texts[k - 1] is the entry just tested.
            if (fields.getChildAt(i) instanceof EditText && texts[k++] != null) {
                ((EditText) fields.getChildAt(i)).setText(texts[k - 1]);
            }
        }
        d.getView().findViewById(R.id.dialog_ok).performClick();
        return d;
    }

    private static String stored(String sql, String... args) {
        AquaStarDBHelper h = new AquaStarDBHelper(context());
        // A new helper opens the app's database; the answer is the first column of the first row,
        // or null when no row matches.
        try (Cursor c = h.getReadableDatabase().rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            // Closed in finally so each query leaves no open helper behind.
            h.close();
        }
    }

    private static void exec(String sql) {
        AquaStarDBHelper h = new AquaStarDBHelper(context());
        h.getWritableDatabase().execSQL(sql);
        h.close();
    }
}

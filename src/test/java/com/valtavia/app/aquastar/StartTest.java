/*
 * Drives the launch flow under Robolectric: start() builds Main2Activity, waits until it asks to
 * open MainActivity, checks that the launcher finishes, and builds MainActivity from the very
 * intent it sent, so the other tests and TryMain reuse one route. Each test calls reset() first
 * and then sets location providers and Bluetooth permissions through TestSupport before any
 * activity is built, because the launcher reads them during setup(). The tests cover the normal
 * start, leaving during the delay, location switched off and denied permissions.
 */
package com.valtavia.app.aquastar;

import static com.valtavia.app.aquastar.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: Main2Activity checks location and permissions, then opens MainActivity, whose
 * device list shows the sprinklers in range.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Statics and singletons outlive a test within one JVM, so each test starts from cleared
        // state rather than the scanner and sprinkler lists of the previous one.
        reset();
    }

    /** Opens MainActivity about a second after the checks pass; its list shows the sprinkler. */
    static MainActivity start() {
        Main2Activity launcher = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // Polled with waitUntil because the launch comes after a delay on the main looper; peek
        // leaves the intent queued for the next line.
        waitUntil("MainActivity started", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue, so a later check sees only
        // starts that follow it.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        // Passing next rather than a fresh intent keeps whatever extras the launcher put on it.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Returns the R.id.list view of the first attached SprinklerFragment; a missing page becomes
     * an AssertionError rather than a null.
     */
    static RecyclerView sprinklerList(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SprinklerFragment) return f.getView().findViewById(R.id.list);
        }
        throw new AssertionError("no sprinkler page");
    }

    @Test
    public void startShowsTheSimulatedSprinkler() {
        allowScanning();
        addSprinkler(MAC_A, "0A02", 0, "0000");
        long t0 = System.currentTimeMillis();
        MainActivity main = start();
        // The lower bound is the one-second delay start() waits through; no upper bound is checked
        // because waitUntil adds polling slack.
        assertTrue("opened after about a second", System.currentTimeMillis() - t0 >= 1000);

        RecyclerView list = sprinklerList(main);
        // Rows appear only after the scan reports the sprinkler added above, so this waits instead
        // of asserting at once.
        waitUntil("a row", () -> list.getChildCount() == 1);
        TextView name = list.getChildAt(0).findViewById(R.id.device_name);
        assertEquals("Valve Timer 2", name.getText().toString());
    }

    @Test
    public void leavingDuringTheWaitOpensNothing() throws Exception {
        allowScanning();
        List<Throwable> errors = new ArrayList<>();
        // Collecting into a list turns an error Rx could not deliver after the activity died into
        // a failing equality check below instead of a crash on another thread.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            ActivityController<Main2Activity> ctl = Robolectric.buildActivity(Main2Activity.class).setup();
            ctl.pause().stop().destroy();
            // Sleeping past the one-second delay and then draining the main looper lets any
            // pending timer fire before the two asserts look at what it did.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.emptyList(), errors);
            assertNull(shadowOf(ctl.get()).getNextStartedActivity());
        } finally {
            // Restores the default Rx plugins so the collecting handler does not carry into later
            // tests.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void locationOffShowsTheDialogAndGoesOnOnceItIsOn() throws Exception {
        allowScanning();
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // allowScanning enabled both providers, so each is turned off here to reach the location
        // dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<Main2Activity> ctl = Robolectric.buildActivity(Main2Activity.class).setup();
        Main2Activity launcher = ctl.get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals(launcher.getString(R.string.ls_alert_title), title.getText().toString());
        // Waiting longer than the normal delay shows that the dialog holds the launch back rather
        // than merely coming before it.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertFalse(launcher.isFinishing());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pops the settings intent the positive button started, so the later wait looks only for
        // MainActivity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(launcher).getNextStartedActivity().getAction());
        // Only GPS is switched back on, and the test expects that to be enough to go on.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The return from settings is played as a full stop and restart, after which the launcher
        // is expected to run its checks again.
        ctl.pause().stop().restart().start().resume();
        waitUntil("MainActivity started", () -> shadowOf(launcher).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsFinishWithTheToast() {
        allowScanning();
        // Both Bluetooth permissions are denied after allowScanning granted them, while location
        // stays on.
        shadowOf((android.app.Application) context()).denyPermissions(
                android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN);
        Main2Activity launcher = Robolectric.buildActivity(Main2Activity.class).setup().get();

        // The test expects the toast, the finish and no launch straight after setup(), with no
        // looper wait.
        assertEquals(launcher.getString(R.string.permission_not_granted2), ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}

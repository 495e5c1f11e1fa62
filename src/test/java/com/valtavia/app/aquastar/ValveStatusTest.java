/*
 * Checks the title and status text a ValveRecyclerViewAdapter row gives for each valve mode by
 * writing raw property blocks into the SprinklerManager singleton and binding a fresh row after
 * every change. setUp pins the default time zone so the local hour is 12, forces 24-hour
 * formatting, adds a sprinkler, builds MainActivity and waits until the manager lists the device;
 * tearDown puts the original zone back. Expected texts come from the same clock, and
 * remaining-time checks allow three seconds of lag.
 */
package com.valtavia.app.aquastar;

import static com.valtavia.app.aquastar.TestSupport.*;
import static org.junit.Assert.*;

import android.widget.FrameLayout;

import com.valtavia.app.aquastar.data.Constants.BleUUID;
import com.valtavia.app.aquastar.data.Constants.BleUUID.Property;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.data.ValveContent;
import com.valtavia.app.aquastar.utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The status line of each valve row, as ValveRecyclerViewAdapter computes it from the sprinkler's blocks. */
@RunWith(RobolectricTestRunner.class)
public class ValveStatusTest {
    /**
     * Captured at construction, before setUp changes the default, so tearDown can restore it.
     */
    private final TimeZone saved = TimeZone.getDefault();
    private MainActivity main;
    private SprinklerManager m;

    @Before
    public void setUp() throws Exception {
        reset();
        // a zone where it is now 12:xx, so every time below falls on today
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Example: at 03:xx UTC the offset is +9 and GMT+9 reads 12:xx; at 20:xx UTC it is -8; %+d
        // always writes the sign.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        // Fixes the format so times read as 14:00 or 18:30, with no AM or PM.
        ShadowSettings.set24HourTimeFormat(true);
        allowScanning();
        addSprinkler(MAC_A, "0A04", 0, "0000");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        m = SprinklerManager.Companion.getInstance(context());
        // The manager fills from the scan on background threads, so the test waits for the
        // sprinkler instead of reading it at once.
        waitUntil("the sprinkler", () -> m.getSize() > 0);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void statusOfManualRainOffFrequencyAndCycleModes() {
        long now = System.currentTimeMillis() / 1000;
        set(Property.ON_OFF, 1, 1, 0, 1);
        set(Property.RAINY, 0, 24, 1, 24, 0, 24, 0, 24);
        set(Property.MANUAL, new byte[20]);
        set(Property.ENERGY, new byte[12]);
        set(Property.HUMIDITY, new byte[8]);
        m.setSprinklerSensor(MAC_A, new byte[]{90, 30, 80, 90, 30, 80, 90, 30, 80, 90, 30, 80});
        // Valves A to C get the 06:00 block; valve D starts at 11:50 and runs 90 minutes, so at
        // 12:xx it is mid-run.
        for (int i = 0; i < 3; i++) set(BleUUID.gatewayModeMap.get(i), gateway(DateUtils.getTime(6, 0), 10, 24));
        set(Property.GW_D_MODE, gateway(DateUtils.getTime(11, 50), 90, 24));
        // A flag byte, then now + 65 as an int, which the row is expected to show as about 1 min 5
        // s left.
        m.setSprinklerManualInfo(MAC_A, ByteBuffer.allocate(20).put((byte) 1).putInt((int) now + 65).array());
        Calendar rain = Calendar.getInstance();
        rain.add(Calendar.DAY_OF_MONTH, 1);
        rain.set(Calendar.HOUR_OF_DAY, 8);
        rain.set(Calendar.MINUTE, 30);
        // The time goes in whole seconds at byte offset 4; tomorrow 08:30 is expected as
        // month/day, while the same-day case below prints today.
        m.setSprinklerRainDelayInfo(MAC_A, ByteBuffer.allocate(16).putInt(4, (int) (rain.getTimeInMillis() / 1000)).array());

        // Expected per valve: A manual watering, B rain delay, C off since its ON_OFF byte is 0, D
        // watering.
        assertLeft("Manual watering", 65, status(0));
        assertEquals("Rain delay until|" + String.format("%1$tm/%1$td 08:30", rain), status(1));
        assertEquals("Valve|Off", status(2));
        // Example: at 12:05 the run began 900 s ago, so 5400 - 900 = 4500 s, shown as 75 min 0 s
        // left.
        assertLeft("Watering", 5400 - (DateUtils.getCurTime() - DateUtils.getTime(11, 50)), status(3));

        // Moving back a day and to 18:30 puts the delay end later today.
        rain.add(Calendar.DAY_OF_MONTH, -1);
        rain.set(Calendar.HOUR_OF_DAY, 18);
        m.setSprinklerRainDelayInfo(MAC_A, ByteBuffer.allocate(16).putInt(4, (int) (rain.getTimeInMillis() / 1000)).array());
        assertEquals("Rain delay until|today 18:30", status(1));

        String today = new SimpleDateFormat("EEE").format(new Date());
        set(Property.GW_D_MODE, gateway(DateUtils.getTime(10, 0), 10, 4));
        assertEquals("Next watering|" + today + " 14:00", status(3));

        set(Property.ON_OFF, 1, 1, 0, 2);
        set(Property.GW_D_CYCLES, cycle(1, 0x7F, 9, 0, 10));
        set(Property.GW_D_CYCLES, new byte[]{2, 0, 0x7F, 14, 0, 0, 10});
        set(Property.GW_D_CYCLES, cycle(12, 0x7F, 15, 30, 10));
        // ON_OFF's last byte went from 1 to 2; of the three cycle blocks, 09:00 is past and the
        // 14:00 block has 0 where cycle() writes 1, so 15:30 is expected.
        assertEquals("Next cycle|" + today + " 15:30", status(3));

        // no period and no eco time on valve D
        set(Property.GW_D_MODE, gateway(DateUtils.getTime(10, 0), 10, 0));
        set(Property.ENERGY, 0, 3, 1, 0, 3, 1, 0, 3, 1, 0, 0, 0);
        // The answer stays 15:30 after both changes.
        assertEquals("Next cycle|" + today + " 15:30", status(3));
    }

    private void set(Property p, int... bytes) {
        // Each int is narrowed to a byte, so values above 127 would wrap; those used here all fit.
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        set(p, b);
    }

    private void set(Property p, byte[] value) {
        m.setSprinklerProperty(MAC_A, p, value);
    }

    /** Binds the valve's row in a fresh adapter, as the valve page does, and gives "title|status". */
    private String status(int valve) {
        // A new adapter per call binds the manager's current valve list, so every change made
        // before the call shows.
        ValveRecyclerViewAdapter a = new ValveRecyclerViewAdapter(main,
                m.getSprinklerByMacAddress(MAC_A).getValves(), new ValveRecyclerViewAdapter.ValveInteractionListener() {
            public void onEditClick(ValveContent.ValveItem item) {
            }

            public void onDetailClick(ValveContent.ValveItem item) {
            }

            public String getCurrentDevice() {
                return MAC_A;
            }
        });
        ValveRecyclerViewAdapter.ViewHolder h = a.onCreateViewHolder(new FrameLayout(main), 0);
        a.onBindViewHolder(h, valve);
        return h.mValveTitle.getText() + "|" + h.mValveStatus.getText();
    }

    private static void assertLeft(String title, long seconds, String status) {
        // Matches text such as Manual watering|1 min 5 s left; Pattern.quote keeps the title
        // literal.
        Matcher x = Pattern.compile(Pattern.quote(title) + "\\|(\\d+) min (\\d+) s left").matcher(status);
        assertTrue(status, x.matches());
        long left = Long.parseLong(x.group(1)) * 60 + Long.parseLong(x.group(2));
        // Allows up to three seconds less than computed, since time passes between computing the
        // expectation and binding the row; any value above it fails.
        assertTrue(status + ", expected " + seconds, left <= seconds && left >= seconds - 3);
    }
}

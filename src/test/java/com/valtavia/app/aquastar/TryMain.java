/*
 * Runs the StartTest start sequence with one sprinkler in range, waits until its row is shown and
 * the progress view is no longer visible, then prints the title and, for each row, the name,
 * battery text and whether the lock icon is visible. Only waitUntil's timeout can fail it.
 */
package com.valtavia.app.aquastar;

import static com.valtavia.app.aquastar.TestSupport.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric with one simulated sprinkler in range and prints what the main
 * screen shows: mvn -q test -Dtest=TryMain
 */
@RunWith(RobolectricTestRunner.class)
public class TryMain {

    @Test
    public void run() throws Exception {
        reset();
        allowScanning();
        addSprinkler(MAC_A, "0A02", 0, "0000");
        MainActivity main = StartTest.start();
        RecyclerView list = StartTest.sprinklerList(main);
        View progress = main.findViewById(R.id.progress);
        // Waiting on the progress view as well makes the printed indicator state the settled one.
        waitUntil("the sprinkler row", () -> list.getChildCount() > 0 && progress.getVisibility() != View.VISIBLE);

        System.out.println("Main screen: " + main.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  sprinkler: " + text(row, R.id.device_name) + ", battery " + text(row, R.id.bt)
                    + (row.findViewById(R.id.lock).getVisibility() == View.VISIBLE ? ", locked" : ""));
        }
        System.out.println("  scanning indicator: " + (progress.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }

    private static String text(View row, int id) {
        // Casts without checking, so an id naming a view that is not a TextView throws
        // ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

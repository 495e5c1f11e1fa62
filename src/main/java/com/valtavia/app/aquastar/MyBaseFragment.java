package com.valtavia.app.aquastar;

import com.valtavia.app.aquastar.data.ReadResult;

/**
 * Base of the pages: MainActivity refreshes them and feeds them what it reads from the
 * connected sprinkler.
 */
public abstract class MyBaseFragment extends RxBleBaseAppCompatActivity {

    // Redraws the page from the current data
    protected abstract void update();

    // A new reading (battery) from the connected sprinkler
    protected abstract void updateData(ReadResult result);

    // A new signal strength of the connected sprinkler, in dBm
    protected abstract void updateRssi(int rssi);
}

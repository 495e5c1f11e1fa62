package com.valtavia.app.aquastar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.polidea.rxandroidble3.RxBleConnection;
import com.trello.rxlifecycle4.android.ActivityEvent;
import com.trello.rxlifecycle4.components.support.RxAppCompatActivity;
import com.valtavia.app.aquastar.data.Constants;
import com.valtavia.app.aquastar.data.ReadResult;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.data.ValveContent;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.view.EditDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * The main screen: three pages (sprinkler list, valves of the connected sprinkler, settings of
 * the selected valve) and a drawer listing the sprinklers and their valves. It keeps the one
 * connection to the sprinkler the user opened and reads its live status every 2 seconds.
 */
public class MainActivity extends RxAppCompatActivity implements
        SprinklerFragment.OnListFragmentInteractionListener,
        ValveFragment.OnListFragmentInteractionListener,
        FreqencySettingFragment.OnFragmentInteractionListener {
    private static final String TAG = "MainActivity";

    private static final int PAGE_SPRINKLERS = 0;
    private static final int PAGE_VALVES = 1;
    private static final int PAGE_FREQUENCY = 2;
    // Seconds between two status reads of the connected sprinkler
    private static final long STATUS_PERIOD = 2;

    // The valve the settings page shows
    public static ValveContent.ValveItem mSelectedValve;
    // MAC address of the connected sprinkler, "" when none
    public static String mConnectedDevice = "";

    public interface MyCallback {
        void DoTask();
    }

    private SprinklerManager mSprinklerManager;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ExpandableListView mDrawerList;
    private ViewPager mViewPager;

    // The pages as the pager made or restored them
    private SprinklerFragment mSprinklerFragment;
    private ValveFragment mValveFragment;
    private FreqencySettingFragment mFreqencySettingFragment;

    // The connection to the opened sprinkler and the status reads running on it
    private Disposable mConnectionDisposable;
    private RxBleConnection mRxBleConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSprinklerManager = SprinklerManager.Companion.getInstance(getApplicationContext());

        mViewPager = findViewById(R.id.pager);
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));

        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mDrawerList = findViewById(R.id.drawer_list);
        mDrawerList.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if (groupPosition == 0) {
                mViewPager.setCurrentItem(PAGE_SPRINKLERS);
                mDrawerLayout.closeDrawers();
                return true;
            }
            // Other groups expand or collapse
            return false;
        });
        mDrawerList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            MenuHeaderItem group = (MenuHeaderItem) parent.getExpandableListAdapter().getGroup(groupPosition);
            ValveContent.ValveItem valve = mSprinklerManager.getValveByValvePosition(group.getMacAddress(), childPosition);
            if (valve != null) {
                onListFragmentInteraction(valve);
            }
            mDrawerLayout.closeDrawers();
            return true;
        });
        buildDrawer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * The connected sprinkler's MAC address, "" when none is connected.
     */
    public String getCurrentMacAddress() {
        return mConnectedDevice == null ? "" : mConnectedDevice;
    }

    /**
     * Writes the property's current value, as SprinklerManager holds it for the connected
     * sprinkler, to that sprinkler, and stores the sprinkler's data so the change survives a
     * restart. Without a live connection nothing is written.
     */
    public void write(Constants.BleUUID.Property prop) {
        String mac = getCurrentMacAddress();
        // Set together with mConnectedDevice and cleared by disconnect()
        RxBleConnection connection = mRxBleConnection;
        if (connection == null) {
            Log.w(TAG, "write " + prop + ": no connected sprinkler, nothing written");
            return;
        }

        byte[] value = mSprinklerManager.getPropertyBytes(mac, prop);
        Log.d(TAG, "write " + prop + " to " + mac + ": " + DataUtils.bytesToHex(value));
        connection.writeCharacteristic(Constants.BleUUID.propToUUID.get(prop), value)
                .subscribe(
                        written -> Log.d(TAG, "written " + prop),
                        throwable -> Log.e(TAG, "write " + prop + " failed: " + throwable.getMessage()));

        mSprinklerManager.updateSprinkler(mac, SprinklerManager.SprinklerProperty.Data,
                mSprinklerManager.getSprinklerByMacAddress(mac).toJson());
    }

    // ---- SprinklerFragment.OnListFragmentInteractionListener

    /**
     * Connects to the sprinkler, reads its status at once and then every 2 seconds while the
     * connection lasts, and shows its valves after the first read.
     */
    @Override
    public void onSprinklerItemClicked(String mac_address) {
        Log.d(TAG, "onSprinklerItemClicked: " + mac_address);
        disconnect();
        // The valve page shows the sprinkler's settings: one never read has them read first
        boolean settingsRead = mSprinklerManager.isSprinklerInDb(mac_address);

        mConnectionDisposable = MyApplication.getRxBleClient(this).getBleDevice(mac_address)
                .establishConnection(false)
                .switchMap(connection -> (settingsRead ? Completable.complete() : readSettings(mac_address, connection))
                        .andThen(Observable.interval(0, STATUS_PERIOD, TimeUnit.SECONDS))
                        .concatMapSingle(tick -> readStatus(connection)))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.<Status>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(
                        status -> onStatusRead(mac_address, status),
                        this::onConnectionFailure);
    }

    /**
     * Runs the callback, after asking for the sprinkler's password when it is locked.
     */
    @Override
    public void onEditClick(String mac_address, MyCallback callback) {
        SprinklerContent.Sprinkler sprinkler = mSprinklerManager.getSprinklerByMacAddress(mac_address);
        if (sprinkler == null || !sprinkler.isLock()) {
            callback.DoTask();
            return;
        }

        ArrayList<String> labels = new ArrayList<>();
        labels.add(getString(R.string.password));
        EditDialog dialog = EditDialog.newInstance(getString(R.string.password), labels, new EditDialog.OnItemSelectedListener() {
            @Override
            public void OnConfirm(DialogFragment f, HashMap<String, String> text) {
                String password = text.get(getString(R.string.password));
                f.dismiss();
                if (sprinkler.getPasswordFromBeacon().equals(password)) {
                    callback.DoTask();
                } else {
                    Toast.makeText(MainActivity.this, R.string.wrong_password, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void OnCancel() {
            }
        });
        dialog.show(getSupportFragmentManager(), "PasswordDialog");
    }

    @Override
    public void onShowAbout(String mac_address) {
        String text = getString(R.string.about_fw, mSprinklerManager.getProperty(mac_address, Constants.BleUUID.Property.FW))
                + "\n" + getString(R.string.about_hw, mSprinklerManager.getProperty(mac_address, Constants.BleUUID.Property.HW))
                + "\n" + getString(R.string.about_model, mSprinklerManager.getProperty(mac_address, Constants.BleUUID.Property.MODEL))
                + "\n" + getString(R.string.about_maker, mSprinklerManager.getProperty(mac_address, Constants.BleUUID.Property.MANUFACTURE));

        new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Rebuilds the drawer, whose names, sprinklers and valves may have changed.
     */
    @Override
    public void onDataSetChanged() {
        buildDrawer();
    }

    @Override
    public void onClickDelete(String mac_address) {
        if (mac_address.equals(getCurrentMacAddress())) {
            disconnect();
        }
        if (mSelectedValve != null && mac_address.equals(mSelectedValve.sprinklerMacAddress)) {
            mSelectedValve = null;
        }
        mSprinklerManager.deleteSprinklerByMacAddress(mac_address);
        refreshList(mSprinklerFragment, -1);
        buildDrawer();
    }

    @Override
    public void notifyItemChanged(int pos) {
        refreshList(mSprinklerFragment, pos);
    }

    // ---- ValveFragment.OnListFragmentInteractionListener

    /**
     * Shows the settings page for the valve.
     */
    @Override
    public void onListFragmentInteraction(ValveContent.ValveItem item) {
        mSelectedValve = item;
        if (mViewPager.getCurrentItem() == PAGE_FREQUENCY) {
            // Already shown, so no visibility change will refresh it
            if (mFreqencySettingFragment != null) {
                isVisible(mFreqencySettingFragment, true);
            }
        } else {
            mViewPager.setCurrentItem(PAGE_FREQUENCY);
        }
    }

    @Override
    public void onBleDataChanged() {
        refreshList(mValveFragment, -1);
    }

    // ---- FreqencySettingFragment.OnFragmentInteractionListener

    @Override
    public void onFreqPageEvent(int action, String args) {
        Log.d(TAG, "onFreqPageEvent: " + action + ", " + args);
    }

    @Override
    public void isVisible(FreqencySettingFragment fragment, boolean isVisible) {
        if (isVisible && fragment.getView() != null) {
            fragment.update();
        }
    }

    // ---- connection

    // One round of status reads from the connected sprinkler
    private static class Status {
        RxBleConnection connection;
        byte[] manualInfo;
        byte[] rainDelayInfo;
        byte[] sensor;
        byte[] battery;
        int rssi;
    }

    /**
     * Reads every characteristic of a full read into the sprinkler, one after the other.
     */
    private Completable readSettings(String mac, RxBleConnection connection) {
        return Observable.fromIterable(Constants.BleUUID.uuidMap.entrySet())
                .concatMapSingle(entry -> connection.readCharacteristic(entry.getValue())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSuccess(value -> mSprinklerManager.setSprinklerProperty(mac, entry.getKey(), value)))
                .ignoreElements();
    }

    /**
     * Reads, one after the other, the manual and rain-delay blocks, the sensor block, the battery
     * and the signal strength.
     */
    private Single<Status> readStatus(RxBleConnection connection) {
        return Single.defer(() -> {
            Status status = new Status();
            status.connection = connection;
            return connection.readCharacteristic(Constants.BleUUID.MANUAL_INFO_UUID)
                    .flatMap(value -> {
                        status.manualInfo = value;
                        return connection.readCharacteristic(Constants.BleUUID.RAIN_DELAY_INFO_UUID);
                    })
                    .flatMap(value -> {
                        status.rainDelayInfo = value;
                        return connection.readCharacteristic(Constants.BleUUID.propToUUID.get(Constants.BleUUID.Property.SENSOR));
                    })
                    .flatMap(value -> {
                        status.sensor = value;
                        return connection.readCharacteristic(Constants.BleUUID.propToUUID.get(Constants.BleUUID.Property.BATTERY));
                    })
                    .flatMap(value -> {
                        status.battery = value;
                        return connection.readRssi();
                    })
                    .map(rssi -> {
                        status.rssi = rssi;
                        return status;
                    });
        });
    }

    /**
     * Stores one round of reads and passes it to the pages. The first round of a connection makes
     * the sprinkler the connected one and shows its valves.
     */
    private void onStatusRead(String mac, Status status) {
        mSprinklerManager.setSprinklerManualInfo(mac, status.manualInfo);
        mSprinklerManager.setSprinklerRainDelayInfo(mac, status.rainDelayInfo);
        mSprinklerManager.setSprinklerSensor(mac, status.sensor);
        ReadResult result = new ReadResult();
        result.aBatteryValue = status.battery[0] & 0xFF;
        mSprinklerManager.setSprinklerBatt(mac, DataUtils.getBattValue(result.aBatteryValue));
        mSprinklerManager.setSprinklerRssi(mac, status.rssi);

        if (!mac.equals(getCurrentMacAddress())) {
            mRxBleConnection = status.connection;
            mConnectedDevice = mac;
            mViewPager.setCurrentItem(PAGE_VALVES);
            if (mValveFragment != null && mValveFragment.getView() != null) {
                mValveFragment.update();
            }
            buildDrawer();
        }

        if (mValveFragment != null && mValveFragment.getView() != null) {
            mValveFragment.updateData(result);
            mValveFragment.updateRssi(status.rssi);
        }
        if (mFreqencySettingFragment != null && mFreqencySettingFragment.getView() != null) {
            mFreqencySettingFragment.updateData(result);
            mFreqencySettingFragment.updateRssi(status.rssi);
        }
    }

    private void onConnectionFailure(Throwable throwable) {
        Log.e(TAG, "connection error: " + throwable, throwable);
        Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_SHORT).show();
        disconnect();
        buildDrawer();
    }

    // Ends the connection, if any; no sprinkler is connected afterwards
    private void disconnect() {
        if (mConnectionDisposable != null) {
            mConnectionDisposable.dispose();
            mConnectionDisposable = null;
        }
        mRxBleConnection = null;
        mConnectedDevice = "";
    }

    // ---- drawer and pages

    /**
     * Group 0 opens the device list; then one group per sprinkler with its valves as children.
     */
    private void buildDrawer() {
        List<MenuHeaderItem> headers = new ArrayList<>();
        HashMap<MenuHeaderItem, List<MenuHeaderItem>> children = new HashMap<>();

        MenuHeaderItem deviceList = new MenuHeaderItem(getString(R.string.device_list), "");
        headers.add(deviceList);
        children.put(deviceList, new ArrayList<>());

        for (SprinklerContent.Sprinkler sprinkler : mSprinklerManager.getList()) {
            MenuHeaderItem header = new MenuHeaderItem(sprinkler.name, sprinkler.macAddress);
            List<MenuHeaderItem> valves = new ArrayList<>();
            for (ValveContent.ValveItem valve : sprinkler.getValves()) {
                valves.add(new MenuHeaderItem(valve.getName(), sprinkler.macAddress));
            }
            headers.add(header);
            children.put(header, valves);
        }

        mDrawerList.setAdapter(new ExpandableListAdapter(this, headers, children, getCurrentMacAddress()));
    }

    // Redraws one row (pos >= 0) or all rows of a page's list
    private void refreshList(Fragment page, int pos) {
        if (page == null || page.getView() == null) {
            return;
        }
        RecyclerView list = page.getView().findViewById(R.id.list);
        if (list == null || list.getAdapter() == null) {
            return;
        }
        if (pos >= 0) {
            list.getAdapter().notifyItemChanged(pos);
        } else {
            list.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Makes the three pages. setUserVisibleHint is called on them, which the settings page uses
     * to refresh when it is shown.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        PagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case PAGE_SPRINKLERS:
                    return SprinklerFragment.newInstance(1);
                case PAGE_VALVES:
                    return ValveFragment.newInstance(1);
                default:
                    return FreqencySettingFragment.newInstance("", "");
            }
        }

        @Override
        public int getCount() {
            return 3;
        }

        // Keeps the page in use, whether just made or restored by the fragment manager
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object page = super.instantiateItem(container, position);
            if (page instanceof SprinklerFragment) {
                mSprinklerFragment = (SprinklerFragment) page;
            } else if (page instanceof ValveFragment) {
                mValveFragment = (ValveFragment) page;
            } else if (page instanceof FreqencySettingFragment) {
                mFreqencySettingFragment = (FreqencySettingFragment) page;
            }
            return page;
        }
    }

    /**
     * One drawer row: a name and the MAC address of its sprinkler. Used as a HashMap key by
     * ExpandableListAdapter.
     */
    public static class MenuHeaderItem {
        private final String name;
        private final String macAddress;

        public MenuHeaderItem(String name, String macAddress) {
            this.name = name;
            this.macAddress = macAddress;
        }

        public String getName() {
            return name;
        }

        public String getMacAddress() {
            return macAddress;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MenuHeaderItem)) return false;
            MenuHeaderItem other = (MenuHeaderItem) o;
            return Objects.equals(name, other.name) && Objects.equals(macAddress, other.macAddress);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, macAddress);
        }
    }

    /**
     * The valves whose cycles are still to be read: next gives 0, 1, ... count - 1, then -1.
     */
    public static class ValvesNeedToRead {
        private final int count;
        private int nextIndex = 0;

        public ValvesNeedToRead(int count) {
            this.count = count;
        }

        public int next() {
            if (nextIndex < count) {
                return nextIndex++;
            }
            return -1;
        }
    }
}

/*
 * Shows and edits the watering duration, frequency and start time for the valve held in
 * MainActivity.mSelectedValve, along with device and sensor battery and signal readings. A click
 * on one of the three CheckboxLinearLayout rows reaches OnClick, which opens a SettingDialog. On
 * confirm, the picked value is stored on the sprinkler looked up by the valve's MAC address, and
 * MainActivity.write is called with that valve's gateway-mode UUID only when the value differs
 * from the stored one. The freq and duration arrays loaded in onCreate must exist before update or
 * any dialog runs, since both index into them. While resumed, a two-second interval keeps calling
 * updateSensor until the fragment pauses.
 */
package com.valtavia.app.aquastar;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtavia.app.aquastar.data.Constants;
import com.valtavia.app.aquastar.data.ReadResult;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.ui.CheckboxLinearLayout;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.valtavia.app.aquastar.view.SettingDialog;
import com.trello.rxlifecycle4.android.FragmentEvent;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class FreqencySettingFragment extends MyBaseFragment implements View.OnClickListener, CheckboxLinearLayout.CheckboxLinearLayoutListener {
    private static final String TAG = "FreqencySettingFragment";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private TextView mBattery;
    private ImageView mRssi;

    private TextView mSensorBatt;
    private ImageView mSensorRssi;
    private TextView mSensorTitle;

    private TextView mDeviceName;
    private TextView mValveName;
    private CheckboxLinearLayout mDuration;
    private CheckboxLinearLayout mFrequency;
    private CheckboxLinearLayout mStartTime;


    /**
     * Texts currently shown in the frequency and duration rows; they are also passed to the
     * dialogs as the preselected entry.
     */
    String currentFreq = "";
    String currentDuration = "";
    String[] freq;
    String[] duration;

    /**
     * Cached by update and read by updateSensor; it stays null until update has run, which is why
     * updateSensor checks it.
     */
    private SprinklerContent.Sprinkler sprinkler;

    @Override
    protected void update() {
        if (MainActivity.mSelectedValve != null) {
            sprinkler = SprinklerManager.Companion.getInstance(getContext()).getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
            mDeviceName.setText(sprinkler.name);
            mValveName.setText(MainActivity.mSelectedValve.getName());

            // Stored durations are 1-based positions in the duration array, and 0 is treated as 1
            // so it shows duration[0]; a stored 3, for example, shows duration[2].
            int gw_dur = sprinkler.getGwDuration(MainActivity.mSelectedValve.id);
            if (gw_dur == 0) gw_dur = 1;
            currentDuration = duration[gw_dur - 1];
            // The stored start time is split into hour and minute by DateUtils for the row's
            // second text.
            mStartTime.setSecondText(DateUtils.getHour(sprinkler.getGwStartTime(MainActivity.mSelectedValve.id)), DateUtils.getMin(sprinkler.getGwStartTime(MainActivity.mSelectedValve.id)));
            // The stored frequency is a count of hours, which hourToFreq turns into display text.
            currentFreq = hourToFreq(sprinkler.getGwFreq(MainActivity.mSelectedValve.id));
            mDuration.setSecondText(currentDuration);
            mFrequency.setSecondText(currentFreq);

            // Sensor rows follow the scan result's sensor flag; with no scan result, their
            // visibility is left as it was.
            if (sprinkler.getScanResult() != null) {
                boolean hasSensor = sprinkler.getScanResult().hasSensor();
                mSensorTitle.setVisibility(hasSensor ? View.VISIBLE : View.GONE);
                mSensorBatt.setVisibility(hasSensor ? View.VISIBLE : View.GONE);
                mSensorRssi.setVisibility(hasSensor ? View.VISIBLE : View.GONE);
            }
        }

    }

    /**
     * Values above 12 are shown in whole days using integer division, so 48 gives 2 and 36 gives
     * 1; values of 12 or less are shown as hours unchanged, so 6 gives 6.
     */
    private String hourToFreq(int hour) {
        Log.d(TAG, "hour to freq:" + hour);
        if (hour > 12)
            return String.format(getString(R.string.xday), hour / 24);
        else
            return String.format(getString(R.string.xhour), hour);
    }

    /**
     * Copies the frequency texts into an ArrayList because adjustDialog and SettingDialog take a
     * list.
     */
    private void showFrqAdjust() {
        ArrayList<String> data = new ArrayList<>();
        for (String s : freq) {
            data.add(s);
        }

        adjustDialog(R.string.frequency, mFrequency, data, currentFreq);
    }

    /**
     * Same copy as for frequency, using the duration texts.
     */
    private void showDurationAdjust() {
        ArrayList<String> data = new ArrayList<>();
        for (String s : duration) {
            data.add(s);
        }

        adjustDialog(R.string.duration, mDuration, data, currentDuration);
    }

    /**
     * Shared by both list settings; the layout's tag decides which setting is written. A null or
     * empty selection changes nothing and leaves the dialog open, because dismiss is only reached
     * inside the check.
     */
    private void adjustDialog(int title, final CheckboxLinearLayout layout, final ArrayList<String> list, final String defaultSelected) {
        SettingDialog.newInstance(list, new SettingDialog.OnItemSelectedListener() {
            @Override
            public void OnItemSelectionConfirm(String s, DialogFragment dialog, ArrayList<Boolean> flags) {
                if (s != null && !s.isEmpty()) {
                    layout.setSecondText(s);
                    SprinklerContent.Sprinkler sprinkler = SprinklerManager.Companion.getInstance(getContext()).getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
                    // Only mDuration carries this tag (set in onCreateView), so any other layout
                    // is handled as frequency.
                    if (layout.getTag().equals("currentDuration")) {
                        currentDuration = s;
                        // duration values are 1-based
                        int i = 1;
                        // Produces the 1-based position stored as duration; picking the third
                        // entry gives i = 3.
                        for (String dura : duration) {
                            if (dura.equals(currentDuration)) {
                                break;
                            }
                            i++;
                        }
                        // Writing only on change avoids a BLE write when the user confirms the
                        // value already stored.
                        if (sprinkler.getGwDuration(MainActivity.mSelectedValve.id) != i) {
                            sprinkler.setGwDuration(MainActivity.mSelectedValve.id, i);
                            ((MainActivity) getActivity()).write(Constants.BleUUID.gatewayModeMap.get(MainActivity.mSelectedValve.id));
                        }
                    } else {
                        currentFreq = s;

                        // Produces a 0-based position in the list, which is the copy of freq;
                        // Constants.freqMap turns that position into the hour count stored as
                        // frequency. The order of R.array.frequency must therefore match freqMap's
                        // keys.
                        int i = 0;
                        for (String str : list) {
                            if (str.equals(currentFreq)) {
                                break;
                            }
                            i++;
                        }

                        // Compared against the stored hours so an unchanged pick causes no write.
                        if (sprinkler.getGwFreq(MainActivity.mSelectedValve.id) != Constants.freqMap.get(i)) {
                            sprinkler.setGwFreq(MainActivity.mSelectedValve.id, Constants.freqMap.get(i));
                            ((MainActivity) getActivity()).write(Constants.BleUUID.gatewayModeMap.get(MainActivity.mSelectedValve.id));
                        }
                    }
                    // Dismissed only after a non-empty pick has been applied.
                    dialog.dismiss();
                }
            }

            @Override
            public void OnItemSelected(String s) {

            }

            @Override
            public void OnCancel(DialogFragment dialog, int which) {

            }
        }).setTitle(title)
                .setDefault(defaultSelected)
                .show(getActivity().getSupportFragmentManager(), "adjust" + title);
    }

    /**
     * The dialog opens at the hour and minute the row currently shows.
     */
    private void showTimeDialog(final CheckboxLinearLayout layout) {
        SettingDialog.newTimeInstance(new SettingDialog.OnTimeChangedListener() {
            @Override
            public void OnTimeConfirm(DialogFragment dialog, int hour, int minute) {
                // The row shows the picked time even when it matches the stored one and nothing is
                // written.
                layout.setSecondText(hour, minute);

                SprinklerContent.Sprinkler sprinkler = SprinklerManager.Companion.getInstance(getContext()).getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
                // Hour and minute are turned into the seconds value the sprinkler stores as start
                // time, and that value is compared with the stored one, shifted back to the same
                // clock by getGwStartTime, before writing.
                long timeInSec = DateUtils.getTime(hour, minute);
                Log.d(TAG, "time(sec):" + timeInSec);
                if (sprinkler.getGwStartTime(MainActivity.mSelectedValve.id) + DateUtils.timeShift() != timeInSec) {
                    sprinkler.setGwStartTime(MainActivity.mSelectedValve.id, timeInSec);
                    ((MainActivity) getActivity()).write(Constants.BleUUID.gatewayModeMap.get(MainActivity.mSelectedValve.id));
                }

            }

            @Override
            public void OnCancel(DialogFragment dialog) {
            }
        }).setTitle(R.string.start_time)
                .setDefaultTime(layout.getHour(), layout.getMinute())
                .show(getActivity().getSupportFragmentManager(), "start_time");
    }

    public FreqencySettingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default: {

            }
        }

    }

    @Override
    public void OnCheckedChanged(CheckboxLinearLayout parent, boolean isChecked) {

    }

    @Override
    public void OnClickTitle(CheckboxLinearLayout parent) {

    }

    @Override
    public void OnClickDelete(CheckboxLinearLayout parent) {

    }

    /**
     * Matches the clicked layout against the three rows; a click from any other layout does
     * nothing.
     */
    @Override
    public void OnClick(CheckboxLinearLayout parent) {
        if (parent.equals(mDuration)) {
            showDurationAdjust();
        } else if (parent.equals(mFrequency)) {
            showFrqAdjust();
        } else if (parent.equals(mStartTime)) {
            showTimeDialog(parent);
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FreqencySettingFragment.
     */
    public static FreqencySettingFragment newInstance(String param1, String param2) {
        // Both strings go into the arguments bundle, and onCreate reads them back under the same
        // keys.
        FreqencySettingFragment fragment = new FreqencySettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // The resource arrays are loaded here, before onCreateView and update use them, and the
        // first entry of each is the default text. Duration positions map to stored values 1..n.
        freq = getResources().getStringArray(R.array.frequency);
        currentFreq = freq[0];
        duration = getResources().getStringArray(R.array.duration);
        currentDuration = duration[0];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.freqency_setting, container, false);
        mBattery = v.findViewById(R.id.bt);
        mRssi = v.findViewById(R.id.ble_signal);

        mSensorTitle = v.findViewById(R.id.sensor_title);
        mSensorBatt = v.findViewById(R.id.sensor_batt);
        mSensorRssi = v.findViewById(R.id.sensor_rssi);

        mDuration = v.findViewById(R.id.duration);
        mDuration.setListener(this);
        // adjustDialog compares this tag to tell a duration pick from a frequency pick.
        mDuration.setTag("currentDuration");

        mFrequency = v.findViewById(R.id.frequency);
        mFrequency.setListener(this);

        mStartTime = v.findViewById(R.id.start_time);
        mStartTime.setListener(this);

        mFrequency.setTag("currentFreq");
        mDeviceName = v.findViewById(R.id.device_name);
        mValveName = v.findViewById(R.id.valve_name);

        // Unlike update, this fills only the names and sensor visibility; the duration, frequency
        // and start rows keep their layout defaults until update runs.
        if (MainActivity.mSelectedValve != null) {
            SprinklerContent.Sprinkler sprinkler = SprinklerManager.Companion.getInstance(getContext()).getSprinklerByMacAddress(MainActivity.mSelectedValve.sprinklerMacAddress);
            if (sprinkler != null) {
                mDeviceName.setText(sprinkler.name);
                if (sprinkler.getScanResult() != null) {
                    boolean hasSensor = sprinkler.getScanResult().hasSensor();
                    mSensorTitle.setVisibility(hasSensor ? View.VISIBLE : View.GONE);
                    mSensorBatt.setVisibility(hasSensor ? View.VISIBLE : View.GONE);
                    mSensorRssi.setVisibility(hasSensor ? View.VISIBLE : View.GONE);
                }
            }
            mValveName.setText(MainActivity.mSelectedValve.getName());
        }

        // The shared layout's valve status rows are hidden on this page.
        v.findViewById(R.id.valve_status_divider).setVisibility(View.GONE);
        v.findViewById(R.id.valve_status_title1).setVisibility(View.GONE);
        v.findViewById(R.id.valve_status).setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach!!");
        // Cleared so that a later setUserVisibleHint does not call a detached host.
        mListener = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The host is told about every visibility change, and becoming visible also refreshes the
        // sensor rows at once instead of waiting for the next tick.
        if (mListener != null) {
            mListener.isVisible(this, isVisibleToUser);
        }
        if (isVisibleToUser) {
            updateSensor();
        }
    }

    @Override
    protected void updateRssi(int rssi) {
        // rssi may arrive before onCreateView has found the view, so a null view is skipped.
        if (mRssi != null) {
            mRssi.setImageResource(DataUtils.rssi2pic(rssi));
        }
    }

    /**
     * Three outcomes. When the scan result reports no sensor, the sensor rows are removed. When
     * the activity has no current MAC address, placeholder values are shown. Otherwise, the stored
     * or scanned battery and signal are shown. With a null sprinkler and a non-empty MAC address,
     * nothing changes.
     */
    protected void updateSensor() {
        if (MainActivity.mSelectedValve == null)
            return;
        if (sprinkler!=null && sprinkler.getScanResult() != null && !sprinkler.getScanResult().hasSensor()) {
            mSensorTitle.setVisibility(View.GONE);
            mSensorBatt.setVisibility(View.GONE);
            mSensorRssi.setVisibility(View.GONE);
        } else {
            // INVISIBLE keeps the rows' space, unlike GONE. The device signal icon is reset here
            // as well.
            if (getActivity() != null && TextUtils.isEmpty(((MainActivity) getActivity()).getCurrentMacAddress())) {
                mSensorBatt.setVisibility(View.INVISIBLE);
                mSensorRssi.setVisibility(View.INVISIBLE);
                mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
                mSensorBatt.setText("-- %");
                mSensorRssi.setImageResource(R.drawable.picto_wifi_0);
                mRssi.setImageResource(R.drawable.ble_signal_0);
            } else if (sprinkler != null) {
                // A stored battery or signal of 0 falls back to the value from the last scan
                // result, if there is one.
                int sensor_batt = (sprinkler.getSensorBatt(MainActivity.mSelectedValve.id) == 0 && sprinkler.getScanResult() != null) ?
                        sprinkler.getScanResult().sensorBatt(MainActivity.mSelectedValve.id) :
                        sprinkler.getSensorBatt(MainActivity.mSelectedValve.id);
                int sensor_rssi = (sprinkler.getSensorRssi(MainActivity.mSelectedValve.id) == 0 && sprinkler.getScanResult() != null) ?
                        sprinkler.getScanResult().sensorRssi(MainActivity.mSelectedValve.id) : sprinkler.getSensorRssi(MainActivity.mSelectedValve.id);
                // For these three signal values the battery text is hidden, but the signal icon is
                // still set from the value below.
                if (sensor_rssi == 240 || sensor_rssi == 241 || sensor_rssi == 242) {
                    mSensorBatt.setVisibility(View.INVISIBLE);
                } else {
                    mSensorBatt.setVisibility(View.VISIBLE);
                }
                mSensorRssi.setImageResource(DataUtils.signal2pic(sensor_rssi));
                // A battery value of 238 is shown as 0% with the empty battery icon; any other
                // value is shown as given, with an icon from battery2pic.
                if (sensor_batt == 238) {
                    mSensorBatt.setText("0%");
                    mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);
                } else {
                    mSensorBatt.setText(sensor_batt + "%");
                    mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(DataUtils.battery2pic(sensor_batt), 0, 0, 0);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Started on every resume; bindUntilEvent ends the subscription at PAUSE, so repeated
        // resume and pause cycles never stack timers.
        monitor();
    }

    private void monitor() {
        // interval waits one full period before its first tick, so the first refresh comes two
        // seconds after resume. Ticks are delivered on RxJava's computation scheduler, and
        // observeOn moves them to the main thread, which the view updates need.
        Observable.interval(2000, TimeUnit.MILLISECONDS)
                .compose(this.<Long>bindUntilEvent(FragmentEvent.PAUSE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Long>() {
                    @Override
                    public void onNext(final Long tick) {
                        updateSensor();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error ends the stream, and the message is only printed; no new timer
                        // starts until the next resume.
                        System.out.println("onError -> " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        // interval never completes by itself; completion comes from bindUntilEvent
                        // when the fragment pauses.
                        Log.d(TAG, "list refresh onComplete");
                    }
                });
    }

    @Override
    protected void updateData(ReadResult data) {
        // Data can arrive before the view exists, so a null mBattery skips the update. The raw
        // value is converted first, and an invalid reading is shown as 0% with the empty battery
        // icon.
        if (mBattery != null) {
            int battValue = DataUtils.getBattValue(data.aBatteryValue);
            if (battValue == DataUtils.INVALID_BATTERY) {
                mBattery.setText("0%");
                mBattery.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0, 0, 0, 0);

            } else {
                mBattery.setText(battValue + " %");
                mBattery.setCompoundDrawablesWithIntrinsicBounds(DataUtils.battery2pic(battValue), 0, 0, 0);
            }
        }
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFreqPageEvent(int action, String args);

        /**
         * Called from setUserVisibleHint with every visibility change of this fragment.
         */
        public void isVisible(FreqencySettingFragment fragment, boolean isVisible);
    }
}

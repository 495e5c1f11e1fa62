/*
 * Fills RecyclerView rows with one sprinkler's valves. Row 0 also shows the device's BLE signal
 * and battery, and every row shows its valve's sensor readings, a picture and a status title and
 * text. The sprinkler is looked up once in the constructor from the first item's MAC address, and
 * each bind reads its readings by row position, so position doubles as the valve index.
 * updateValveStatus picks the status: a running manual time, then a rain delay, otherwise
 * frequency. frequency works out the periodic (gwOnOff 1) or weekly-cycle (gwOnOff 2) state and
 * runs a chain of checks in which a later match overwrites earlier text. Clicks and the
 * current-device string go through ValveInteractionListener.
 */
package com.valtavia.app.aquastar;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavia.app.aquastar.data.MyCycle;
import com.valtavia.app.aquastar.data.SprinklerContent;
import com.valtavia.app.aquastar.data.SprinklerManager;
import com.valtavia.app.aquastar.data.ValveContent;
import com.valtavia.app.aquastar.ui.AnimateFirstDisplayListener;
import com.valtavia.app.aquastar.utils.ByteUtils;
import com.valtavia.app.aquastar.utils.DataUtils;
import com.valtavia.app.aquastar.utils.DateUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class ValveRecyclerViewAdapter extends RecyclerView.Adapter<ValveRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list is stored as is. Its index is the valve index into the sprinkler's sensor,
     * manual and rain-delay data, so its order must follow the sprinkler's valve order.
     */
    private final List<ValveContent.ValveItem> mValues;
    private final ValveInteractionListener mListener;
    /**
     * Fallback pictures for items with no pic, taken by position modulo 4. Position 5 gives index
     * 1, which is valve_2.
     */
    private final List<Integer> mDefaultPic;

    private static final String TAG = "ValveRecyclerViewAdapter";

    Context mContext;

    private DisplayImageOptions contentImageOptions;
    /**
     * One listener instance is shared by every row's image load.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    SprinklerManager mSprinklerManager;

    /**
     * Resolved once at construction and read on every bind. Later readings come from this same
     * object, so rebinding shows fresh values without looking it up again.
     */
    SprinklerContent.Sprinkler sprinkler;

    public ValveRecyclerViewAdapter(Context context, List<ValveContent.ValveItem> items, ValveInteractionListener listener) {
        mContext = context;
        mValues = items;
        mListener = listener;


        mDefaultPic = new ArrayList<Integer>();
        mDefaultPic.add(R.drawable.valve_1);
        mDefaultPic.add(R.drawable.valve_2);
        mDefaultPic.add(R.drawable.valve_3);
        mDefaultPic.add(R.drawable.valve_4);

        // resetViewBeforeLoading clears a recycled ImageView before the new image arrives, so a
        // row never briefly shows another valve's picture. RGB_565 stores two bytes per pixel and
        // has no alpha.
        contentImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

       mSprinklerManager = SprinklerManager.Companion.getInstance(context);
        // The list must not be empty, since item 0 is read here. All rows are shown against this
        // one sprinkler, whatever MAC address the other items carry.
        sprinkler = mSprinklerManager.getSprinklerByMacAddress(items.get(0).sprinklerMacAddress);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the layout params come from it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_valve_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Only row 0 carries the device header. Other rows hide it explicitly, because a recycled
        // holder may have shown it before.
        if(position == 0) {
            holder.mBleStatusView.setVisibility(View.VISIBLE);
            holder.mDeviceName.setText(sprinkler.name);
            // mListener is used here without a null check, so the adapter needs a listener. An
            // empty or null string means no current device, and placeholders are shown instead of
            // live values.
            String currentMacAddressString = mListener.getCurrentDevice();

            if(!TextUtils.isEmpty(currentMacAddressString)) {
                holder.mBle.setImageResource(sprinkler.getBleRssiPic());
                holder.mBt.setText(sprinkler.getBleBattValue());
                holder.mBt.setCompoundDrawablesWithIntrinsicBounds(sprinkler.getBleBattResId(), 0, 0, 0);

            } else {
                // Placeholder icons and text, so a recycled header row does not keep values from
                // an earlier connection.
                holder.mBle.setImageResource(R.drawable.ble_signal_0);
                holder.mBt.setText("--%");
                holder.mBt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0,  0, 0, 0);
            }


        } else {
            holder.mBleStatusView.setVisibility(View.GONE);
        }

        if(!TextUtils.isEmpty(mListener.getCurrentDevice())) {

            // position is used as the sensor and valve index, so the list order must match the
            // sprinkler's valve order. A reading of 0 falls back to the scan result, if there is one.
            int sensorRssi = (sprinkler.getSensorRssi(position) == 0 && sprinkler.getScanResult() != null) ? sprinkler.getScanResult().sensorRssi(position) : sprinkler.getSensorRssi(position);
            int sensorBatt = (sprinkler.getSensorBatt(position) == 0 && sprinkler.getScanResult() != null) ? sprinkler.getScanResult().sensorBatt(position) : sprinkler.getSensorBatt(position);
            // For sensor signal values 240, 241 and 242, the signal icon stays visible and the
            // battery text is hidden. Any other value shows both.
            if(sensorRssi == 240 || sensorRssi == 241 || sensorRssi == 242) {
                holder.mSensorRssiIv.setVisibility(View.VISIBLE);
                holder.mSensorBatt.setVisibility(View.INVISIBLE);
            } else {
                holder.mSensorRssiIv.setVisibility(View.VISIBLE);
                holder.mSensorBatt.setVisibility(View.VISIBLE);
            }

            holder.mSensorRssiIv.setImageResource(DataUtils.signal2pic(sensorRssi));

            // A battery value of 238 is shown as 0% with the empty-battery icon instead of going
            // through battery2pic.
            if(sensorBatt == 238) {
                holder.mSensorBatt.setText("0%");
                holder.mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0,  0, 0, 0);
            } else {
                holder.mSensorBatt.setText(sensorBatt + "%");
                holder.mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(DataUtils.battery2pic(sensorBatt),  0, 0, 0);
            }

        } else {
            // With no current device, both views are hidden and also reset, so a later bind that
            // makes them visible cannot reveal stale values.
            holder.mSensorRssiIv.setVisibility(View.INVISIBLE);
            holder.mSensorBatt.setVisibility(View.INVISIBLE);

            holder.mSensorRssiIv.setImageResource(R.drawable.picto_wifi_0);
            holder.mSensorBatt.setText("--%");
            holder.mSensorBatt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bt_0,  0, 0, 0);
        }


        // Without a scan result, the sensor block keeps whatever visibility the recycled view last
        // had.
        if(sprinkler.getScanResult() != null) {
            holder.mSensor.setVisibility(sprinkler.getScanResult().hasSensor() ? View.VISIBLE : View.GONE);
        }

        holder.mValve.setVisibility(View.VISIBLE);
        // The item is stored on the holder so the click lambdas read it at click time rather than
        // capturing a position that can shift.
        holder.mItem = mValues.get(position);

        holder.mValveName.setText(mValues.get(position).getName());
        // The name and the edit button both lead to onEditClick, and the picture and the enter
        // button both lead to onDetailClick. Each bind sets fresh listeners, replacing those of
        // the recycled holder.
        holder.mValveName.setOnClickListener(v -> {
            if (null != mListener) {
                // Notify the active callbacks interface (the activity, if the
                // fragment is attached to one) that an item has been selected.
                mListener.onEditClick(holder.mItem);
            }
        });
        holder.mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onEditClick(holder.mItem);
                }
            }
        });
        holder.mPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onDetailClick(holder.mItem);
                }
            }
        });
        holder.mEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onDetailClick(holder.mItem);
                }
            }
        });

        // An empty or null pic picks a bundled drawable. Otherwise ImageLoader fetches the picture
        // asynchronously using the cache options built in the constructor.
        if(TextUtils.isEmpty(mValues.get(position).pic)) {
            holder.mPic.setImageResource(mDefaultPic.get(position % mDefaultPic.size()));
        } else {
            ImageLoader.getInstance().displayImage(mValues.get(position).pic, holder.mPic, contentImageOptions, animateFirstListener);
        }


        // Runs last, so status title and text are written after all other row content.
        updateValveStatus(position, holder.mValveTitle, holder.mValveStatus);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Looks up each child view once at creation. Binding then only updates values and never
     * searches the row again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mValveName;
        public final ImageView mPic;
        public final View mEdit;
        public final View mEnter;
        public final TextView mIdView;
        public final TextView mContentView;

        public final View mBleStatusView;

        public final View mValve;
        public final TextView mDeviceName;

        public final TextView mBt;
        public final ImageView mBle;

        public final TextView mSensorBatt;
        public final ImageView mSensorRssiIv;
        public final View mSensor;

        public final TextView mValveTitle;
        public final TextView mValveStatus;
        /**
         * The one mutable field, replaced on every bind and read by the click handlers.
         */
        public ValveContent.ValveItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mValveName = view.findViewById(R.id.valve_name);
            mPic = view.findViewById(R.id.item_pic);
            mEdit = view.findViewById(R.id.edit_btn);
            mEnter = view.findViewById(R.id.enter_btn);
            mIdView = view.findViewById(R.id.id);
            mContentView = view.findViewById(R.id.content);

            mBleStatusView = view.findViewById(R.id.ble_status);

            mValve = view.findViewById(R.id.valve);
            mDeviceName = view.findViewById(R.id.device_name);
            mBt = view.findViewById(R.id.bt);
            mBle = view.findViewById(R.id.ble_signal);
            mSensorBatt = view.findViewById(R.id.sensor_batt);
            mSensorRssiIv = view.findViewById(R.id.sensor_rssi);
            mSensor = view.findViewById(R.id.sensor_block);
            mValveTitle = view.findViewById(R.id.valve_status_title);
            mValveStatus = view.findViewById(R.id.valve_status_valve);


        }

        @Override
        public String toString() {
            return super.toString() + " '" + mContentView.getText() + "'";
        }
    }

    /**
     * Needs both the manual and the rain-delay byte arrays. If either is null, it only logs and
     * leaves the two TextViews as they were. Manual data holds 5 bytes per valve, a mode byte and
     * then 4 time bytes: for id 2 the mode is at offset 10 and subbytes is called with 11 and 15.
     * Rain-delay data holds 4 bytes per valve.
     */
    private void updateValveStatus(int id, TextView valve_title, TextView valve_status) {
        //메뉴얼 체크
        if((sprinkler.getManualInfo() != null) && (sprinkler.getRainDelayInfo() != null)) {
            //메뉴얼 타임 추출
            long manualTime = 0;
            byte[] manualByte = sprinkler.getManualInfo();
            // Masking with 0xFF reads the mode byte as 0 to 255 rather than as a signed value.
            int manual = manualByte[0 + 5 * id] & 0xFF;
            byte[] time = ByteUtils.subbytes(sprinkler.getManualInfo(), 1 + 5 * id, 5 + 5 * id);

            // Modes 1 and 2 with a non-zero time show the manual countdown and return, so rain
            // delay and frequency are skipped for this valve.
            if(manual == 1 || manual == 2) {
                if (!DataUtils.bytesToHex(time).equals("00000000")) {
                    manualTime = DateUtils.convertSeconds(time);
                    long curTime = System.currentTimeMillis() / 1000L;
                    // Seconds left until the stored manual end time. Element 0 of the split picks
                    // the format: if it is 0, only seconds are shown, and negative seconds are
                    // shown as 0.
                    long settingTime = manualTime - curTime;
                    int[] manual_max_time = DateUtils.splitToComponentTimesNoHour(settingTime);
                    valve_title.setText(R.string.valve_status_state_1);
                    valve_status.setText(manual_max_time[0] == 0 ?
                            String.format(mContext.getString(R.string.valve_status_manual_remain_time_format_sec_only).toString(), ((manual_max_time[1] < 0) ? 0 : manual_max_time[1])) :
                            String.format(mContext.getString(R.string.valve_status_manual_remain_time_format).toString(), manual_max_time[0], ((manual_max_time[1] < 0) ? 0 : manual_max_time[1]))
                    );
                    return;
                }
            }

            //레인딜레이 타임 추출
            long rainTime = 0;
            byte[] rainTimeByte = sprinkler.getRainDelayInfo();
            // For id 2, this valve's rain-delay slice is requested with offsets 8 and 12.
            byte[] rainTimeByteData = ByteUtils.subbytes(rainTimeByte, 0 + 4 * id, 4 + 4 * id);

            //rainTime
            if(sprinkler.getGwOnOff(id) > 0 && sprinkler.getRainy(id) && !DataUtils.bytesToHex(rainTimeByteData).equals("00000000")) {
                //레인딜레이 타임 추출
                Log.d("lai_test", "time:" + DataUtils.bytesToHex(rainTimeByteData));
                rainTime = DateUtils.convertSeconds(rainTimeByteData);
                Calendar mCalendar = Calendar.getInstance();
                // The stored time is in seconds, and Calendar expects milliseconds.
                mCalendar.setTimeInMillis(rainTime * 1000);

                SimpleDateFormat simpleDateFormat = null;
                // Only the day of year is compared. A match picks the format2 resource, and the
                // phone's 24-hour setting chooses between the two variants of each.
                int rainDate = mCalendar.get(Calendar.DAY_OF_YEAR);
                int todayDate = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

                if(DateFormat.is24HourFormat(mContext)) {
                    if (rainDate == todayDate) {
                        simpleDateFormat = new SimpleDateFormat(mContext.getString(R.string.valve_rain_delay_date_format2_24h));
                    } else {
                        simpleDateFormat = new SimpleDateFormat(mContext.getString(R.string.valve_rain_delay_date_format_24h));
                    }
                } else {
                    if (rainDate == todayDate) {
                        simpleDateFormat = new SimpleDateFormat(mContext.getString(R.string.valve_rain_delay_date_format2));
                    } else {
                        simpleDateFormat = new SimpleDateFormat(mContext.getString(R.string.valve_rain_delay_date_format));
                    }
                }

                Date date = mCalendar.getTime();
                String result = simpleDateFormat.format(date);
                valve_title.setText(R.string.valve_status_state_3);
                valve_status.setText(result);
                return;
            }

            // If the valve is off and has no manual time, the off status is set here. frequency
            // still runs, but every one of its schedule branches needs gwOnOff above 0, so only
            // its battery checks at the end can replace this text.
            boolean gwOn = (sprinkler.getGwOnOff(id) > 0);

            if(manual == 0 || DataUtils.bytesToHex(time).equals("00000000")) {
                if(!gwOn) {
                    valve_title.setText(R.string.valve_status_state_2);
                    valve_status.setText(R.string.off);
                }
            }

            frequency(id, valve_title, valve_status);

        } else {
            Log.d("lai_test", "could not update =========  id:" + id);
        }
    }

    /**
     * Works out a state for the periodic mode (state) and for the weekly cycles (cycleState),
     * finds the next watering start, then runs a chain of ifs. The later ifs overwrite the earlier
     * ones, so the manual-mode checks and finally the two battery checks take precedence.
     */
    private void frequency(int id, TextView valve_title, TextView valve_status) {
        ValveContent.ValveItem valveItem = sprinkler.getValves().get(id);
        boolean ecoMode = sprinkler.getEco(id);
        long startTime = 0;

        long cycleTime = 0;
        int gwOnOff = 0;
        long onTime = 0;
        long lastWateringTime = 0;
        long remainTime = 0;
        int state = 2;

        long curTime = DateUtils.getCurTime();

        // The start time is shifted by DateUtils.timeShift() so it matches getCurTime. The shift
        // is taken off again before lastWateringTime is formatted.
        startTime = sprinkler.getGwStartTime(id);
        startTime += DateUtils.timeShift();

        long freq = sprinkler.getGwFreq(id);
        // Frequency is stored in hours and duration in minutes. Both are turned into seconds here.
        freq *= 60 * 60;

        onTime = sprinkler.getGwDuration(id);
        onTime *= 60;

        // The on time may not exceed one period. A 30-hour duration with a 24-hour frequency is
        // cut to 24 hours.
        if(onTime > freq) onTime = freq;


        // Position inside the current period, in seconds. Example: start 06:00, freq 24 h, now
        // 06:10 gives cycleTime 600. With a 30-minute on time, remainTime is 1200. A period of 0
        // (a valve with no frequency set) gives cycleTime 0 and so no on time.
        cycleTime = (freq == 0) ? 0 : (curTime - startTime) % freq;

        // This goes negative once the on time of the current period has passed, which makes state
        // 0 below.
        remainTime = onTime - cycleTime;

        // Eco and pause durations are stored in minutes.
        long eco = sprinkler.getEcoDuration(id);
        eco *= 60;

        long pause = sprinkler.getPauseDuration(id);
        pause *= 60;

        // Without eco mode the pause is dropped, so ecoPauseCycle equals eco. When eco + pause is
        // 0, the modulos below give 0.
        if(!ecoMode) pause = 0;


        long ecoPauseCycle = eco + pause;

        // Position inside one eco-plus-pause subcycle. With eco 300 s and pause 600 s, cycleTime
        // 1000 gives 1000 % 900 = 100, so ecoTime is 200. pauseTime is 600 - (100 - 300) = 800,
        // which is more than pause, so it becomes 0.
        long ecoPauseCycle_cycleTime = (ecoPauseCycle == 0) ? 0 : cycleTime % ecoPauseCycle;

        long ecoTime = eco - ecoPauseCycle_cycleTime;

        if(ecoTime < 0) ecoTime = 0;
        else if(ecoTime > remainTime) ecoTime = remainTime;

        // During the pause phase this is the pause left. With the same numbers, cycleTime 500
        // gives a subcycle position of 500, so ecoTime is clamped to 0 and pauseTime is 600 - 200
        // = 400.
        long pauseTime = pause - (ecoPauseCycle_cycleTime - eco);

        if(pauseTime > pause) pauseTime = 0;
        else if(pauseTime > remainTime) pauseTime = remainTime;

        // Before the first start, the next watering is the start itself. Otherwise it is the start
        // of the next period: at 06:10 with a 06:00 start and a 24-hour period, that is 06:00 the
        // next day.
        if(curTime < startTime) lastWateringTime = startTime;
        else lastWateringTime = curTime + freq - cycleTime;

        // State 0 means outside the on window, including cycleTime exactly 0. State 1 means eco
        // time is left and now is after the start. State 2 covers the rest of the window. With eco
        // 0, ecoTime stays 0, so an active window always reports state 2.
        if(cycleTime > 0 && remainTime > 0) {
            if(remainTime > 0 && ecoTime > 0 && curTime > startTime) state = 1;
            else state = 2;
        } else {
            state = 0;
        }

        gwOnOff = sprinkler.getGwOnOff(id);


        //cycle
        Calendar cycleCalendar = Calendar.getInstance();
        // Calendar.SUNDAY is 1, so day runs from 0 for Sunday to 6 for Saturday, matching the
        // index into the cycles' weekday arrays.
        int day = cycleCalendar.get(Calendar.DAY_OF_WEEK) - 1;
        // A copy is made so that sorting does not reorder the valve's own cycle list.
        List<MyCycle> cycles = new ArrayList<>(sprinkler.getValves().get(id).getCycles());

        Collections.sort(cycles, new MyCycleCompare(cycleCalendar));

        long cycleState = 0;
        long cycleRemainTime = 0;
        long cycleEcoPauseCycleTime = 0;
        long cycleEcoTime = 0;
        long cyclePauseTime = 0;

        long curTimeSeconds = System.currentTimeMillis() / 1000L;
        int curTimeHour = DateUtils.getHour(curTimeSeconds);
        int curTimeMin = DateUtils.getMin(curTimeSeconds);
        // Seconds since midnight: 14:05:30 gives (14 * 60 + 5) * 60 + 30 = 50730.
        int cur = curTimeHour * 60 + curTimeMin;
        cur *= 60;
        cur += DateUtils.getSec(curTimeSeconds);
        int cycleStart= 0;
        int cycleEnd = 0;
        boolean timehitflag=false;
        for(MyCycle cycle : cycles) {
            // In minutes at this point. A 23:00 cycle of 120 minutes gives start 1380 and end
            // 1500, which runs past 1440.
            cycleStart = cycle.hour*60+cycle.minute;
            cycleEnd=cycle.duration+cycleStart;

            int tomorrow = day +1;
            if(tomorrow >= 7) tomorrow = 0;

            // a cycle running past midnight that started yesterday
            if((cycleEnd>1440)&&(1440+curTimeHour*60+curTimeMin<cycleEnd)&&(cycle.getWeekday()[tomorrow]))
                timehitflag = true;
            else
                timehitflag = false;

            // Example: at 00:30, 1440 + 30 = 1470 is less than 1500, so cur becomes 1830 + 86400 =
            // 88200. That falls inside the seconds window 82800 to 90000 computed below.
            if(timehitflag)
                cur +=86400;

            // The first enabled cycle whose today flag is set and whose window holds cur sets the
            // cycle values and breaks out. Any other enabled-and-flagged cycle, or any disabled
            // cycle, resets them all to 0, and a cycle with today's flag unset leaves them as they
            // were.
            if(cycle.cycleEnable) {
                if(cycle.getWeekday()[day]) {
                    cycleStart = cycle.hour*60+cycle.minute;
                    cycleStart *=60;
                    cycleEnd=cycle.duration*60;
                    cycleEnd +=cycleStart;

                    // cycleStart and cycleEnd are now in seconds. cycleRemainTime is the seconds
                    // left in the cycle, cycleEcoTime the eco time left and cyclePauseTime the
                    // pause time left. cyclePauseTime becomes 0 while in the eco phase.
                    if((cur >= cycleStart) && (cur < cycleEnd )) {
                        // Seconds left in the cycle. A 120-minute cycle entered 5400 s ago leaves
                        // 7200 - 5400 = 1800.
                        cycleRemainTime = cycle.duration * 60;
                        cycleRemainTime = cycleRemainTime - (cur - cycleStart);

                        // Same eco/pause split as the periodic mode, measured from the cycle start
                        // instead of the period start.
                        cycleEcoPauseCycleTime = (ecoPauseCycle == 0) ? 0 : (cur-cycleStart) % ecoPauseCycle;
                        cycleEcoTime = eco-cycleEcoPauseCycleTime;
                        if(cycleEcoTime < 0) cycleEcoTime = 0;
                        else if(cycleEcoTime > cycleRemainTime) cycleEcoTime = cycleRemainTime;

                        cyclePauseTime = pause - (cycleEcoPauseCycleTime - eco);

                        if(cyclePauseTime > pause) cyclePauseTime = 0;
                        else if(cyclePauseTime > cycleRemainTime) cyclePauseTime = cycleRemainTime;

                        // Exactly at the cycle start, cur equals cycleStart, so the state is 2
                        // rather than 1.
                        if(cycleRemainTime > 0 && cycleEcoTime >0 && cur > cycleStart) cycleState = 1;
                        else cycleState = 2;

                        break;
                    } else {
                        cycleState = 0;
                        cycleRemainTime=cycleEcoPauseCycleTime=cycleEcoTime=cyclePauseTime=0;
                    }
                }
            } else {
                cycleState = 0;
                cycleRemainTime=cycleEcoPauseCycleTime=cycleEcoTime=cyclePauseTime=0;
            }
            // Back to today's time for the next cycle
            if(timehitflag)
                cur -=86400;
        }

        // The search for the next watering start begins from now and moves this calendar forward a
        // day at a time.
        Calendar rightNowCalendar = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy EE HH:mm");
        long watering = 0;
        int targetDay=day;
        // search up to a week ahead for the next enabled watering start
        for (int index =0; index <=7; index++) {
            targetDay=(rightNowCalendar.get(Calendar.DAY_OF_WEEK) - 1);
            for (MyCycle entry : cycles) {


                long previousWatering = watering;

                watering = entry.wateringStartTimeInMillis(rightNowCalendar);
                Calendar wateringCalendar = Calendar.getInstance();
                wateringCalendar.setTimeInMillis(watering);
                if (entry.isWateringDay(targetDay)) {
                    if (!entry.cycleEnable || watering < cycleCalendar.getTimeInMillis()) {
                        watering = previousWatering;
                    } else {
                        break;
                    }
                } else
                    watering = previousWatering;
            }
            // A non-zero value ends the search, and targetDay keeps that day's weekday index for
            // the label.
            if (watering != 0) {
                break;
            } else {
                // Moves to midnight of the next day, so the next pass computes each cycle's start
                // on that day.
                rightNowCalendar.set(Calendar.HOUR_OF_DAY, 0);
                rightNowCalendar.set(Calendar.MINUTE, 0);
                rightNowCalendar.set(Calendar.SECOND, 0);
                rightNowCalendar.set(Calendar.MILLISECOND, 0);
                rightNowCalendar.add(Calendar.DAY_OF_MONTH, 1);
            }


        }

        // isMoistureSensor is true only when moisture control is on and the humidity reading has
        // reached the target. That switches the running states to show the target percentage
        // instead of a countdown.
        boolean isMoisture = false;
        if(sprinkler.getMoisture(id)) {
            isMoisture = true;
        }
        int targetMoisture = sprinkler.getMoistureValue(id);
        // A humidity of 0 falls back to the scan result for the same index, if there is one.
        int sensorHumidity = (sprinkler.getSensorHumidity(id) == 0 && sprinkler.getScanResult() != null) ? sprinkler.getScanResult().sensorHumidity(id) : sprinkler.getSensorHumidity(id);

        boolean isMoistureSensor = false;
        if(isMoisture && sensorHumidity >= targetMoisture) {
            isMoistureSensor = true;
        }

        boolean manualOnOff = sprinkler.getGatewayManual(id);
        boolean gwOnFlag = (sprinkler.getGwOnOff(id) > 0);
        boolean rainy = sprinkler.getRainy(id);

        // Every schedule branch below needs manual control off, the valve on and getRainy false.
        // Periodic mode with state 0 shows the next period start.
        if(!manualOnOff && gwOnFlag && !rainy && gwOnOff == 1 && state == 0) {
            valve_title.setText(R.string.valve_status_state_4);

            // The shift added to startTime is removed before taking weekday, hour and minute.
            String weekday = DateUtils.getWeekday(lastWateringTime - DateUtils.timeShift());
            int hour = DateUtils.getHour(lastWateringTime - DateUtils.timeShift());
            int min = DateUtils.getMin(lastWateringTime - DateUtils.timeShift());

            valve_status.setText(weekday + " " + DateUtils.getTime(mContext, hour, min));
        }

        if(!manualOnOff && gwOnFlag && !rainy && gwOnOff == 1 && !isMoistureSensor && state == 1) {
            valve_title.setText(R.string.valve_status_state_5);

            // remainTime is in seconds: 125 gives 2 min 5 s. Zero minutes picks the seconds-only
            // format.
            int remain_min = (int) remainTime;
            int minute = remain_min / 60;
            int sec = remain_min % 60;

            valve_status.setText(minute == 0 ?
                    String.format(mContext.getString(R.string.valve_status_manual_remain_time_format_sec_only).toString(), sec) :
                    String.format(mContext.getString(R.string.valve_status_manual_remain_time_format).toString(), minute, sec)
            );
        }

        if(!manualOnOff && gwOnFlag && !rainy && gwOnOff == 1 && !isMoistureSensor && state == 2) {
            valve_title.setText(R.string.valve_status_state_6);

            // Pause left in the periodic mode, split the same way as the remaining time above.
            int pause_min = (int) pauseTime;
            int minute = pause_min / 60;
            int sec = pause_min % 60;


            valve_status.setText(minute == 0 ?
                    String.format(mContext.getString(R.string.valve_status_manual_remain_time_format_sec_only).toString(), sec) :
                    String.format(mContext.getString(R.string.valve_status_manual_remain_time_format).toString(), minute, sec)
            );
        }

        // Matches whenever a periodic window is active, and then overwrites the countdown texts
        // above.
        if(!manualOnOff && gwOnFlag && !rainy && gwOnOff == 1 && isMoistureSensor && state != 0) {
            valve_title.setText(R.string.valve_status_state_7);
            valve_status.setText(targetMoisture + "%");
        }

        // Cycle mode with no cycle running shows the next start found by the search, or the
        // empty-cycle text if the search found none.
        if(!manualOnOff && gwOnFlag && !rainy && gwOnOff == 2 && cycleState == 0) {
            valve_title.setText(R.string.valve_status_state_8);

            if(watering != 0) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(watering);

                // targetDay is 0 to 6, so DateUtils.getWeekday receives 1 to 7 here.
                String weekday = DateUtils.getWeekday(targetDay + 1);

                int hour = c.get(Calendar.HOUR_OF_DAY);
                int min = c.get(Calendar.MINUTE);

                valve_status.setText(weekday + " " + DateUtils.getTime(mContext, hour, min));
            } else {
                valve_status.setText(R.string.empty_cycle);
            }
        }

        // The running cycle's remaining seconds, split as in the periodic mode.
        if(!manualOnOff && gwOnFlag && !rainy && gwOnOff == 2 && !isMoistureSensor && cycleState == 1) {
            valve_title.setText(R.string.valve_status_state_9);

            int remain_min = (int) cycleRemainTime;
            int minute = remain_min / 60;
            int sec = remain_min % 60;

            Log.d("valve_status_state_9", "cycleRemainTime:" + cycleRemainTime + ", min:" + minute + ", sec:" + sec);

            valve_status.setText(minute == 0 ?
                    String.format(mContext.getString(R.string.valve_status_manual_remain_time_format_sec_only).toString(), sec) :
                    String.format(mContext.getString(R.string.valve_status_manual_remain_time_format).toString(), minute, sec)
            );
        }

        // Pause left in the running cycle, split the same way.
        if(!manualOnOff && gwOnFlag && !rainy && gwOnOff == 2 && !isMoistureSensor && cycleState == 2) {
            valve_title.setText(R.string.valve_status_state_10);

            int pause_min = (int) cyclePauseTime;
            int minute = pause_min / 60;
            int sec = pause_min % 60;


            valve_status.setText(minute == 0 ?
                    String.format(mContext.getString(R.string.valve_status_manual_remain_time_format_sec_only).toString(), sec) :
                    String.format(mContext.getString(R.string.valve_status_manual_remain_time_format).toString(), minute, sec)
            );
        }

        // Matches whenever a cycle is running with moisture reached, so it replaces the two cycle
        // countdowns above.
        if(!manualOnOff && gwOnFlag && !rainy && gwOnOff == 2 && isMoistureSensor && cycleState != 0) {
            valve_title.setText(R.string.valve_status_state_11);
            valve_status.setText(targetMoisture + "%");
        }




        //메뉴얼 체크
        if(sprinkler.getManualInfo() != null) {

            byte[] manualByte = sprinkler.getManualInfo();
            // For id 1, the slice is requested with offsets 5 and 10 and holds the mode byte plus
            // the four time bytes.
            byte[] time = ByteUtils.subbytes(manualByte, 0 + 5 * id, 5 + 5 * id);


            // These branches run after the schedule ones and replace their text. A zero-time mode
            // 1 or 2 during periodic watering or pause shows the next period start instead.
            if((DataUtils.bytesToHex(time).equals("0100000000") || DataUtils.bytesToHex(time).equals("0200000000")) && !manualOnOff && gwOnFlag && !rainy && gwOnOff == 1 && !isMoistureSensor && state == 1) {
                valve_title.setText(R.string.valve_status_state_12);

                String weekday = DateUtils.getWeekday(lastWateringTime - DateUtils.timeShift());
                int hour = DateUtils.getHour(lastWateringTime - DateUtils.timeShift());
                int min = DateUtils.getMin(lastWateringTime - DateUtils.timeShift());

                valve_status.setText(weekday + " " + DateUtils.getTime(mContext, hour, min));
            }

            if((DataUtils.bytesToHex(time).equals("0100000000") || DataUtils.bytesToHex(time).equals("0200000000")) && !manualOnOff && gwOnFlag && !rainy && gwOnOff == 1 && !isMoistureSensor && state == 2) {
                valve_title.setText(R.string.valve_status_state_13);

                String weekday = DateUtils.getWeekday(lastWateringTime - DateUtils.timeShift());
                int hour = DateUtils.getHour(lastWateringTime - DateUtils.timeShift());
                int min = DateUtils.getMin(lastWateringTime - DateUtils.timeShift());

                valve_status.setText(weekday + " " + DateUtils.getTime(mContext, hour, min));


            }

            // During a running cycle, this shows the next watering start found by the search.
            if((DataUtils.bytesToHex(time).equals("0100000000") || DataUtils.bytesToHex(time).equals("0200000000")) && !manualOnOff && gwOnFlag && !rainy && gwOnOff == 2 && !isMoistureSensor && cycleState == 1) {
                valve_title.setText(R.string.valve_status_state_14);

                if(watering != 0) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(watering);

                    String weekday = DateUtils.getWeekday(targetDay + 1);

                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int min = c.get(Calendar.MINUTE);

                    valve_status.setText(weekday + " " + DateUtils.getTime(mContext, hour, min));
                } else {
                    valve_status.setText(R.string.empty_cycle);
                }
            }

            // During a cycle pause, this reuses the idle-cycle title together with the next
            // watering start.
            if((DataUtils.bytesToHex(time).equals("0100000000") || DataUtils.bytesToHex(time).equals("0200000000")) && !manualOnOff && gwOnFlag && !rainy && gwOnOff == 2 && !isMoistureSensor && cycleState == 2) {
                valve_title.setText(R.string.valve_status_state_8);


                if(watering != 0) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(watering);

                    String weekday = DateUtils.getWeekday(targetDay + 1);

                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int min = c.get(Calendar.MINUTE);

                    valve_status.setText(weekday + " " + DateUtils.getTime(mContext, hour, min));
                } else {
                    valve_status.setText(R.string.empty_cycle);
                }
            }



        }


        // Battery value 238 overrides every earlier status. As above, a 0 falls back to the scan
        // result, if there is one.
        int value = (sprinkler.getSensorBatt(id) == 0 && sprinkler.getScanResult() != null) ? sprinkler.getScanResult().sensorBatt(id) : sprinkler.getSensorBatt(id);
        // The sensor battery value 238 is the same one shown as 0% in onBindViewHolder.
        if(value == 238) {
            valve_title.setText(R.string.valve_status_state_16);
            valve_status.setText(R.string.valve_status_state_16_1);
        }


        // Checked last, so a device battery text of 0% wins over every status set before it.
        if(sprinkler.getBleBattValue().equals("0%")) {
            valve_title.setText(R.string.valve_status_state_17);
            valve_status.setText(R.string.valve_status_state_17_1);
        }
    }

    /**
     * Supplied by the host. getCurrentDevice is read on every bind, and an empty or null result
     * hides live readings.
     */
    public interface ValveInteractionListener {
        void onEditClick(ValveContent.ValveItem item);
        void onDetailClick(ValveContent.ValveItem item);
        String getCurrentDevice();
    }

    /**
     * Orders cycles by their start time worked out against the calendar passed in, earliest first.
     * This sets which cycle frequency tries first.
     */
    class MyCycleCompare implements Comparator<MyCycle> {

        Calendar mCalendar;

        MyCycleCompare(Calendar calendar) {
            mCalendar = calendar;
        }

        @Override
        public int compare(MyCycle myCycle, MyCycle t1) {
            return (int) myCycle.wateringStartTimeInMillis(mCalendar) - (int) t1.wateringStartTimeInMillis(mCalendar);
        }
    }
}

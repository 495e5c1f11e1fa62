package com.valtavia.app.aquastar.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.valtavia.app.aquastar.R;

import java.util.ArrayList;

/**
 * Asks for one entry of a list (newInstance) or for a time of day (newTimeInstance). The dialog
 * has its own OK and Cancel buttons. OK on a list hands the checked entry to the listener and
 * leaves dismissing to it, so a caller can keep the dialog open; OK on a time reports the time
 * and closes. Cancel tells the listener and closes.
 */
public class SettingDialog extends DialogFragment {
    private static final String TAG = "SettingDialog";

    private ArrayList<String> mItems;
    private OnItemSelectedListener mItemListener;
    private OnTimeChangedListener mTimeListener;

    private String mTitle;
    private int mTitleResId;
    private String mDefault;
    private int mHour;
    private int mMinute;

    private TextView mTitleView;
    private ListView mListView;
    private TimePicker mTimePicker;

    /**
     * Required empty public constructor; use the factories.
     */
    public SettingDialog() {
    }

    /**
     * A single-choice list of items.
     */
    public static SettingDialog newInstance(ArrayList<String> items, OnItemSelectedListener listener) {
        SettingDialog dialog = new SettingDialog();
        dialog.mItems = items;
        dialog.mItemListener = listener;
        return dialog;
    }

    /**
     * A 24-hour time picker.
     */
    public static SettingDialog newTimeInstance(OnTimeChangedListener listener) {
        SettingDialog dialog = new SettingDialog();
        dialog.mTimeListener = listener;
        return dialog;
    }

    public SettingDialog setTitle(String title) {
        mTitle = title;
        mTitleResId = 0;
        showTitle();
        return this;
    }

    public SettingDialog setTitle(int resId) {
        mTitle = null;
        mTitleResId = resId;
        showTitle();
        return this;
    }

    /**
     * The list entry checked when the dialog opens; one that is not in the list checks nothing.
     */
    public SettingDialog setDefault(String item) {
        mDefault = item;
        return this;
    }

    /**
     * The time the picker shows when the dialog opens.
     */
    public SettingDialog setDefaultTime(int hour, int minute) {
        mHour = hour;
        mMinute = minute;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // The listeners do not survive the activity being recreated, so a restored dialog has
        // nobody to answer to and closes.
        if (mItemListener == null && mTimeListener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_setting, container, false);
        mTitleView = view.findViewById(R.id.dialog_title);
        mListView = view.findViewById(R.id.dialog_list);
        mTimePicker = view.findViewById(R.id.dialog_time);
        showTitle();

        if (mTimeListener != null) {
            mListView.setVisibility(View.GONE);
            mTimePicker.setVisibility(View.VISIBLE);
            setPickerTime(mHour, mMinute);
        } else {
            mTimePicker.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            if (mItems == null) {
                mItems = new ArrayList<>();
            }
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setAdapter(new ArrayAdapter<>(inflater.getContext(),
                    android.R.layout.simple_list_item_single_choice, mItems));
            int defaultPosition = mDefault == null ? -1 : mItems.indexOf(mDefault);
            if (defaultPosition >= 0) {
                mListView.setItemChecked(defaultPosition, true);
                mListView.setSelection(defaultPosition);
            }
            mListView.setOnItemClickListener((parent, v, position, id) -> {
                if (mItemListener != null) {
                    mItemListener.OnItemSelected(mItems.get(position));
                }
            });
        }

        view.findViewById(R.id.dialog_ok).setOnClickListener(v -> onOk());
        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            notifyCancel();
            dismiss();
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        mTitleView = null;
        mListView = null;
        mTimePicker = null;
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back key or a touch outside the dialog.
        super.onCancel(dialog);
        notifyCancel();
    }

    private void onOk() {
        if (mTimeListener != null) {
            mTimeListener.OnTimeConfirm(this, getPickerHour(), getPickerMinute());
            // A time is always a real choice, and the caller does not close the dialog itself.
            dismiss();
        } else if (mItemListener != null) {
            int checked = getCheckedPosition();
            ArrayList<Boolean> flags = new ArrayList<>();
            for (int i = 0; i < mItems.size(); i++) {
                flags.add(i == checked);
            }
            // "" when nothing is checked; the listener then leaves the dialog open.
            String item = checked >= 0 ? mItems.get(checked) : "";
            mItemListener.OnItemSelectionConfirm(item, this, flags);
        }
    }

    private void notifyCancel() {
        if (mTimeListener != null) {
            mTimeListener.OnCancel(this);
        } else if (mItemListener != null) {
            mItemListener.OnCancel(this, getCheckedPosition());
        }
    }

    /**
     * The checked list position, -1 when none.
     */
    private int getCheckedPosition() {
        if (mListView == null || mItems == null) {
            return -1;
        }
        int position = mListView.getCheckedItemPosition();
        return (position >= 0 && position < mItems.size()) ? position : -1;
    }

    private void showTitle() {
        if (mTitleView == null) {
            return;
        }
        if (mTitle != null) {
            mTitleView.setText(mTitle);
            mTitleView.setVisibility(View.VISIBLE);
        } else if (mTitleResId != 0) {
            mTitleView.setText(mTitleResId);
            mTitleView.setVisibility(View.VISIBLE);
        } else {
            mTitleView.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    private void setPickerTime(int hour, int minute) {
        mTimePicker.setIs24HourView(true);
        mTimePicker.setCurrentHour(hour);
        mTimePicker.setCurrentMinute(minute);
    }

    @SuppressWarnings("deprecation")
    private int getPickerHour() {
        return mTimePicker.getCurrentHour();
    }

    @SuppressWarnings("deprecation")
    private int getPickerMinute() {
        return mTimePicker.getCurrentMinute();
    }

    /**
     * Answers of the list dialog.
     */
    public interface OnItemSelectedListener {
        /**
         * An entry was tapped (checked, not yet confirmed).
         */
        void OnItemSelected(String item);

        /**
         * OK: the checked entry ("" when none) and one flag per entry, true for the checked one.
         * The dialog stays open unless the listener dismisses it.
         */
        void OnItemSelectionConfirm(String item, DialogFragment dialog, ArrayList<Boolean> enable);

        /**
         * Cancel, with the checked position (-1 when none); the dialog closes.
         */
        void OnCancel(DialogFragment dialog, int current);
    }

    /**
     * Answers of the time dialog.
     */
    public interface OnTimeChangedListener {
        /**
         * OK with the picked time (24-hour); the dialog closes after this call.
         */
        void OnTimeConfirm(DialogFragment dialog, int hour, int minute);

        /**
         * Cancel; the dialog closes.
         */
        void OnCancel(DialogFragment dialog);
    }
}

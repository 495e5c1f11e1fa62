package com.valtavia.app.aquastar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavia.app.aquastar.R;
import com.valtavia.app.aquastar.utils.DateUtils;

/**
 * A settings row: a title (attribute itemTitle) and a second text holding the current value.
 * A click anywhere on the row is reported to the listener as OnClick.
 */
public class CheckboxLinearLayout extends LinearLayout {
    private static final String TAG = "CheckboxLinearLayout";

    private TextView mTitle;
    private TextView mSecondText;
    private CheckboxLinearLayoutListener mListener;

    /**
     * The time last given to setSecondText(hour, minute).
     */
    private int mHour;
    private int mMinute;

    public CheckboxLinearLayout(Context context) {
        this(context, null);
    }

    public CheckboxLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckboxLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.checkbox_linear_layout, this, true);
        mTitle = findViewById(R.id.item_title);
        mSecondText = findViewById(R.id.item_second_text);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CheckboxLinearLayout, defStyleAttr, 0);
            try {
                mTitle.setText(a.getText(R.styleable.CheckboxLinearLayout_itemTitle));
            } finally {
                a.recycle();
            }
        }

        setClickable(true);
        setOnClickListener(v -> {
            if (mListener != null) {
                mListener.OnClick(this);
            }
        });
    }

    public void setListener(CheckboxLinearLayoutListener listener) {
        mListener = listener;
    }

    public void setSecondText(String text) {
        mSecondText.setText(text);
    }

    /**
     * Shows hour:minute as a time of day and keeps them for getHour and getMinute.
     */
    public void setSecondText(int hour, int minute) {
        mHour = hour;
        mMinute = minute;
        mSecondText.setText(DateUtils.getTime(getContext(), hour, minute));
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    /**
     * Events of the row, reported with the row itself.
     */
    public interface CheckboxLinearLayoutListener {
        void OnCheckedChanged(CheckboxLinearLayout parent, boolean isChecked);

        void OnClickTitle(CheckboxLinearLayout parent);

        void OnClickDelete(CheckboxLinearLayout parent);

        void OnClick(CheckboxLinearLayout parent);
    }
}

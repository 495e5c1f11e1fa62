package com.valtavia.app.aquastar.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtavia.app.aquastar.R;

/**
 * A spinner with a line of text, shown while the app talks to a sprinkler. The user cannot
 * close it; the code that opened it dismisses it, from any thread.
 */
public class ProgressDialog extends DialogFragment {
    private static final String TAG = "ProgressDialog";

    /**
     * The instance created last (SprinklerFragment checks whether it is on screen).
     */
    private static volatile ProgressDialog sCurInstance;

    private int mTitleResId;
    private TextView mTitleView;

    /**
     * Required empty public constructor; use newInstance.
     */
    public ProgressDialog() {
    }

    public static ProgressDialog newInstance() {
        ProgressDialog dialog = new ProgressDialog();
        sCurInstance = dialog;
        return dialog;
    }

    /**
     * The instance created last, or null before the first one.
     */
    public static ProgressDialog getCurInstance() {
        return sCurInstance;
    }

    public ProgressDialog setTitle(int resId) {
        mTitleResId = resId;
        if (mTitleView != null) {
            mTitleView.setText(resId);
        }
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
        // Nobody dismisses a dialog restored after the activity was recreated, so it closes.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_progress, container, false);
        mTitleView = view.findViewById(R.id.dialog_title);
        mTitleView.setText(mTitleResId != 0 ? mTitleResId : R.string.progress);
        return view;
    }

    @Override
    public void onDestroyView() {
        mTitleView = null;
        super.onDestroyView();
    }

    /**
     * Safe from a background thread (the BLE callbacks) and after the activity saved its state;
     * a dialog that was never shown is left alone.
     */
    @Override
    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::dismiss);
            return;
        }
        if (getFragmentManager() == null) {
            return;
        }
        dismissAllowingStateLoss();
    }
}

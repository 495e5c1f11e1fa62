package com.valtavia.app.aquastar.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.valtavia.app.aquastar.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One labelled text field per label. OK hands every field's text, keyed by its label, to the
 * listener, which dismisses the dialog when it accepts them; Cancel tells the listener and closes.
 */
public class EditDialog extends DialogFragment {
    private static final String TAG = "EditDialog";

    private String mTitle;
    private ArrayList<String> mLabels;
    private OnItemSelectedListener mListener;
    private String mCurrentPw;

    /**
     * Label -> its field, in the order of the labels.
     */
    private final Map<String, EditText> mFields = new LinkedHashMap<>();

    /**
     * Required empty public constructor; use newInstance.
     */
    public EditDialog() {
    }

    public static EditDialog newInstance(String title, ArrayList<String> labels, OnItemSelectedListener listener) {
        EditDialog dialog = new EditDialog();
        dialog.mTitle = title;
        dialog.mLabels = labels;
        dialog.mListener = listener;
        return dialog;
    }

    /**
     * Fills the field labelled R.string.current_password.
     */
    public EditDialog setCurrentPw(String pw) {
        mCurrentPw = pw;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // The listener does not survive the activity being recreated, so a restored dialog
        // closes.
        if (mListener == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_edit, container, false);

        TextView title = view.findViewById(R.id.dialog_title);
        if (mTitle != null) {
            title.setText(mTitle);
        } else {
            title.setVisibility(View.GONE);
        }

        LinearLayout fields = view.findViewById(R.id.dialog_fields);
        mFields.clear();
        if (mLabels != null) {
            String currentPw = getString(R.string.current_password);
            String newPw = getString(R.string.new_password);
            for (String label : mLabels) {
                TextView labelView = new TextView(inflater.getContext());
                labelView.setText(label);
                fields.addView(labelView);

                EditText field = new EditText(inflater.getContext());
                field.setSingleLine(true);
                if (label.equals(currentPw) || label.equals(newPw)) {
                    // No suggestions or auto-correction for passwords.
                    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                if (label.equals(currentPw) && mCurrentPw != null) {
                    field.setText(mCurrentPw);
                }
                fields.addView(field, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mFields.put(label, field);
            }
        }

        view.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            if (mListener != null) {
                HashMap<String, String> text = new HashMap<>();
                for (Map.Entry<String, EditText> entry : mFields.entrySet()) {
                    text.put(entry.getKey(), entry.getValue().getText().toString());
                }
                mListener.OnConfirm(this, text);
            }
        });
        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.OnCancel();
            }
            dismiss();
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        mFields.clear();
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back key or a touch outside the dialog.
        super.onCancel(dialog);
        if (mListener != null) {
            mListener.OnCancel();
        }
    }

    /**
     * Answers of the dialog.
     */
    public interface OnItemSelectedListener {
        /**
         * OK with label -> entered text; the dialog stays open unless the listener dismisses it.
         */
        void OnConfirm(DialogFragment dialog, HashMap<String, String> text);

        /**
         * Cancel; the dialog closes.
         */
        void OnCancel();
    }
}

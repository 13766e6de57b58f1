/*
 * One TextWatcher instance is shared by all non-null fields, and only its afterTextChanged does
 * work, calling refresh(). refresh() scans every field again rather than only the edited one. The
 * constructor runs refresh() once so the button starts in the right state before any typing.
 */
package com.evrovan.passportsdk.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Keeps a button enabled only while every field has text. clear() detaches the watchers.
 */
public class TextWatchUtil {

    private TextView mButton;
    private EditText[] mFields;
    private TextWatcher mWatcher;

    public TextWatchUtil(TextView button, EditText... fields) {
        this.mButton = button;
        this.mFields = fields;
        this.mWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                refresh();
            }
        };
        if (mFields != null) {
            for (EditText field : mFields) {
                if (field != null) {
                    field.addTextChangedListener(mWatcher);
                }
            }
        }
        refresh();
    }

    private void refresh() {
        if (mButton == null) {
            return;
        }
        boolean allFilled = true;
        if (mFields != null) {
            for (EditText field : mFields) {
                // A null field counts as empty and disables the button; with a null or empty field
                // array the loop never runs and the button stays enabled.
                if (field == null || field.getText() == null || field.getText().length() == 0) {
                    allFilled = false;
                    break;
                }
            }
        }
        mButton.setEnabled(allFilled);
    }

    public void clear() {
        if (mFields != null) {
            for (EditText field : mFields) {
                if (field != null) {
                    field.removeTextChangedListener(mWatcher);
                }
            }
        }
        // With the button nulled, any later refresh() returns at once without touching it.
        mFields = null;
        mButton = null;
    }
}

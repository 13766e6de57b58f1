/*
 * Wraps an edit field and a clear button, inflated by resource name, in one horizontal row. The
 * view's tag, when present, sets the field's hint and input type. A text watcher shows the button
 * while the field has text and hides it when empty, and tapping the button empties the field,
 * which in turn hides the button through that same watcher. All setup runs from the constructors,
 * so the getters and text helpers can be used as soon as the view exists.
 */
package com.evrovan.passportsdk.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evrovan.passportsdk.util.ResourceUtil;

public class PassportTextViewWithClean extends LinearLayout {

    private Context mContext;
    private EditText mEditText;
    private ImageView mCleanView;
    private LinearLayout.LayoutParams mEditTextParams, mCleanViewParams;

    /**
     * With no attributes there is no tag yet, so the hint and input type stay as the inflated
     * layout defines them.
     */
    public PassportTextViewWithClean(Context context) {
        super(context);
        init(context, null);

    }

    public PassportTextViewWithClean(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * defStyle is not passed on; this builds exactly as the two-argument form does.
     */
    public PassportTextViewWithClean(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs);
        init(context, attrs);

    }

    /**
     * Order matters: initViews must create both child views before initListeners attaches
     * listeners to them.
     */
    private void init(Context context, AttributeSet attrs) {
        this.mContext = context;
        this.setOrientation(LinearLayout.HORIZONTAL);
        initViews(attrs);
        initListeners();
    }

    public EditText getEditText() {
        return mEditText;
    }

    public ImageView getImageView() {
        return mCleanView;
    }

    /**
     * Child views are found by name through ResourceUtil rather than generated ids, so the layout
     * and ids must exist under these names in the host app's resources.
     */
    private void initViews(AttributeSet attrs) {
        LayoutInflater mInflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mView = mInflater.inflate(ResourceUtil.getLayoutId(
                mContext, "passport_view_cleantextview"), null, false);
        mEditText = (EditText) mView.findViewById(ResourceUtil.getId(mContext,
                "passport_view_cleantextview_et"));
        mCleanView = (ImageView) mView.findViewById(ResourceUtil.getId(
                mContext, "passport_view_cleantextview_iv"));
        mEditTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The inflated row fills the parent's width and wraps its content height.
        this.addView(mView, mEditTextParams);

        initEditText(attrs);
        initCleanView();
    }

    // The tag has the form "hint" or "hint_type", where type is "psw" or "phone"
    private void initEditText(AttributeSet attrs) {
        // The tag is read from the layout attributes already applied by the super constructor;
        // without one nothing changes.
        Object tag = this.getTag();
        if (tag == null) {
            return;
        }
        String strTag = tag.toString();
        // For example "Phone_phone" gives hint "Phone" with phone input, "Password_psw" gives hint
        // "Password" with masked text, and "Name" only sets a hint; any parts after the second are
        // ignored.
        String[] strArray = strTag.split("_");
        if (strArray == null) {
            return;
        }
        if (strArray.length > 0) {
            mEditText.setHint(strArray[0]);
        }
        if (strArray.length > 1) {
            if ("psw".equals(strArray[1])) {
                mEditText.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if ("phone".equals(strArray[1])) {
                mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            }

        }

    }

    public void addTextChangedListener(TextWatcher mTextWatcher) {
        if (mEditText == null) {
            return;
        }
        mEditText.addTextChangedListener(mTextWatcher);
    }

    /**
     * Returns null only if the field was not found in the inflated layout.
     */
    public String getEditString() {
        if (mEditText == null) {
            return null;
        }
        return mEditText.getText().toString();
    }

    public void setEditString(String str) {
        if (mEditText == null) {
            return;
        }
        mEditText.setText(str);
    }

    private void initCleanView() {
    }

    private void initListeners() {
        mCleanView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Emptying the text fires afterTextChanged below with length 0, which hides this
                // button.
                PassportTextViewWithClean.this.mEditText.setText("");
            }
        });
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            // Runs only on changes, so the button's visibility before the first edit is whatever
            // the layout sets.
            @Override
            public void afterTextChanged(Editable s) {
                // Show the clean button only while there is text
                if (s.length() > 0) {
                    PassportTextViewWithClean.this.mCleanView
                            .setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the button's space, so the edit field's
                    // width does not change as text appears and disappears.
                    PassportTextViewWithClean.this.mCleanView
                            .setVisibility(View.INVISIBLE);
                }

            }
        });

    }
}

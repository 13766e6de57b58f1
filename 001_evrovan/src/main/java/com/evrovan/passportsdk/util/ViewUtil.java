/*
 * Keeps form buttons enabled only while the watched text fields hold text, and shows a confirm
 * dialog for WebView SSL errors. The static factories build TextWatcher objects through a lazily
 * created singleton, because the watchers are inner classes that need an enclosing ViewUtil
 * instance. Each watcher is attached to one EditText. On every edit it checks that field and each
 * linked field, then sets the linked buttons' enabled state and colour. It can also cut the text
 * to a length limit. The checked variant runs the same checks and then disables the buttons again
 * while its CheckBox is unchecked.
 */
package com.evrovan.passportsdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class ViewUtil {

    /**
     * Created on the first getInstance call and reused after that. It holds no state of its own
     * and serves only as the enclosing instance for the watchers.
     */
    private static ViewUtil mInstance;

    private ViewUtil() {
    }

    public static ViewUtil getInstance() {
        if (mInstance == null) {
            mInstance = new ViewUtil();
        }
        return mInstance;
    }

    /**
     * A limitLength of 0 or less leaves input uncapped. The arrays are stored as given, not
     * copied, so later changes to their elements are seen by the watcher.
     */
    public static EditTextListener getNewEditTextListener(EditText self, EditText[] linkedEditTextArray, TextView[] linkedBtnArray, int limitLength) {
        return getInstance().new EditTextListener(self, linkedEditTextArray, linkedBtnArray, limitLength);
    }

    /**
     * Like the 4-argument form, but the buttons are enabled only while the CheckBox is also
     * checked. A null CheckBox behaves as the 4-argument form.
     */
    public static EditTextListener getNewEditTextListener(EditText self, EditText[] linkedEditTextArray, TextView[] linkedBtnArray, CheckBox checkBox, int limitLength) {
        return getInstance().new CheckedEditTextListener(self, linkedEditTextArray, linkedBtnArray, checkBox, limitLength);
    }

    /**
     * Asks whether to continue after a WebView SSL error. "继续" calls proceed; "取消", the back key
     * or a touch outside calls cancel, so the page never stays waiting.
     */
    public static void showSSLErrorAlert(Activity activity, final DialogInterface.OnClickListener proceed,
                                         final DialogInterface.OnClickListener cancel) {
        // With no live activity to host a dialog, the request is declined at once. The cancel
        // listener then receives a null DialogInterface, so it must not rely on its dialog
        // argument.
        if (activity == null || activity.isFinishing()) {
            if (cancel != null) {
                cancel.onClick(null, DialogInterface.BUTTON_NEGATIVE);
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("安全警告");
        builder.setMessage("该网站的安全证书有问题，是否继续访问？");
        builder.setPositiveButton("继续", proceed);
        builder.setNegativeButton("取消", cancel);
        // Button clicks dismiss an AlertDialog rather than cancel it, so this runs only for the
        // back key or an outside touch, and cancel is not called twice.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancel != null) {
                    cancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        builder.create().show();
    }

    /*****************************
     * 关联文字监听
     *******************************/
    public class EditTextListener implements TextWatcher {

        private Context mContext;
        private EditText mSelf;
        private EditText[] mEt;
        private TextView[] mBtn;
        private int mLimit;

        /**
         * @param limitLength
         *            <= 0 输入无限制
         */
        public EditTextListener(EditText self, EditText[] linkedEditTextArray, TextView[] linkedBtnArray, int limitLength) {
            // The context comes from self, so self must be non-null when the watcher is built.
            this.mContext = self.getContext();
            this.mSelf = self;
            this.mEt = linkedEditTextArray;
            this.mBtn = linkedBtnArray;
            this.mLimit = limitLength;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 如果按钮为空，返回
            if (mBtn == null) {
                return;
            }
            // 如果输入框内容变为0，直接关闭按钮
            if (s.length() <= 0) {
                // An empty own field disables every button without looking at the linked fields.
                for (int i = 0; i < mBtn.length; i++) {
                    mBtn[i].setTextColor(mContext.getResources().getColor(
                            ResourceUtil.getColorId(mContext, "passport_color_view_linkedbtn_btn_disable")));
                    mBtn[i].setEnabled(false);
                }
                return;
            }
            // 遍历所有关联输入框，只要有一个为空就关闭按钮
            if (mEt != null) {
                // Self may also appear in mEt, as in the check-code dialog, and then it simply
                // passes again. Example: self holds "ab" and the linked fields hold "ab" and "".
                // The second linked field is empty, so the buttons are disabled. A null Editable
                // counts as empty.
                for (int i = 0; i < mEt.length; i++) {
                    Editable editText = mEt[i].getEditableText();
                    if (editText != null && editText.length() > 0) {
                    } else {
                        // 有输入框为空，关闭按钮并返回
                        for (int j = 0; j < mBtn.length; j++) {
                            mBtn[j].setTextColor(mContext.getResources().getColor(
                                    ResourceUtil.getColorId(mContext, "passport_color_view_linkedbtn_btn_disable")));
                            mBtn[j].setEnabled(false);
                        }
                        return;
                    }
                }
            }
            // 直接打开按钮
            for (int i = 0; i < mBtn.length; i++) {
                mBtn[i].setTextColor(mContext.getResources().getColor(
                        ResourceUtil.getColorId(mContext, "passport_color_view_linkedbtn_btn_enable")));
                mBtn[i].setEnabled(true);
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 设置输入
            if (mLimit > 0 && mSelf != null) {
                // 设置输入内容
                if (s.length() > mLimit) {
                    // Example: mLimit is 6 and a paste makes 9 chars. The first 6 are set back,
                    // and that setText calls this watcher again with 6 chars, which skips the cut.
                    // setText moves the cursor, so it is put back at the end below.
                    mSelf.setText(s.subSequence(0, mLimit));
                }
                // 光标移动至最后
                mSelf.setSelection(mSelf.getText().length());
            }
        }
    }

    /*****************************
     * 关联文字监听，并要求勾选框已勾选
     *******************************/
    public class CheckedEditTextListener extends EditTextListener {

        /**
         * Separate references to the same button array and context that were passed to the parent
         * constructor.
         */
        private CheckBox mCheckBox;
        private TextView[] mLinkedBtn;
        private Context mCtx;

        public CheckedEditTextListener(EditText self, EditText[] linkedEditTextArray, TextView[] linkedBtnArray, CheckBox checkBox, int limitLength) {
            super(self, linkedEditTextArray, linkedBtnArray, limitLength);
            this.mCheckBox = checkBox;
            this.mLinkedBtn = linkedBtnArray;
            this.mCtx = self.getContext();
        }

        @Override
        public void afterTextChanged(Editable s) {
            super.afterTextChanged(s);
            // The text rules ran first; an unchecked box then turns the buttons off again.
            if (mLinkedBtn == null || mCheckBox == null || mCheckBox.isChecked()) {
                // A checked box, a null box or null buttons keep whatever the text rules decided.
                return;
            }
            for (int i = 0; i < mLinkedBtn.length; i++) {
                mLinkedBtn[i].setTextColor(mCtx.getResources().getColor(
                        ResourceUtil.getColorId(mCtx, "passport_color_view_linkedbtn_btn_disable")));
                mLinkedBtn[i].setEnabled(false);
            }
        }
    }
}

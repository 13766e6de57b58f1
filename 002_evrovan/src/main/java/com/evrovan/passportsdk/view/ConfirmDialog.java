/*
 * A Dialog showing a description with cancel and confirm texts, built only through its Builder,
 * which copies its values into a new instance in create(). Views are looked up and filled in
 * onCreate, which runs on first show. Both buttons route to onClick: confirm dismisses and then
 * calls its listener, while cancel goes through cancel(). cancel() fires the OnCancelListener
 * registered in onCreate, which forwards to the cancel listener.
 */
package com.evrovan.passportsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evrovan.passportsdk.util.ResourceUtil;

/**
 * 确认对话框：说明文字 + 取消/确认两个按钮，由Builder创建
 *
 * Either button closes the dialog before its listener runs. The back key counts as cancel, so the
 * cancel listener hears every way of leaving except confirm.
 */
public class ConfirmDialog extends Dialog implements View.OnClickListener {

    private String desc;
    private String cancelText;
    private String confirmText;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;

    private TextView descTv;
    private TextView cancelTv;
    private TextView confirmTv;

    /**
     * Private, so instances come only from Builder.create().
     */
    private ConfirmDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView or the platform throws;
        // dropping the title makes the layout the whole window content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId(getContext(), "passport_dialog_confirm"));
        descTv = (TextView) findViewById(ResourceUtil.getId(getContext(), "passport_dialog_confirm_desc"));
        cancelTv = (TextView) findViewById(ResourceUtil.getId(getContext(), "passport_dialog_confirm_cancel"));
        confirmTv = (TextView) findViewById(ResourceUtil.getId(getContext(), "passport_dialog_confirm_ok"));
        // A text left unset on the Builder is null here, and the TextView then shows an empty
        // string.
        descTv.setText(desc);
        cancelTv.setText(cancelText);
        confirmTv.setText(confirmText);
        cancelTv.setOnClickListener(this);
        confirmTv.setOnClickListener(this);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (cancelListener != null) {
                    // The listener always receives the cancel TextView as its View, whether the
                    // cancel button or the back key caused the cancel.
                    cancelListener.onClick(cancelTv);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == confirmTv) {
            // dismiss() does not fire the cancel callback, so confirming never reaches the cancel
            // listener.
            dismiss();
            if (confirmListener != null) {
                confirmListener.onClick(v);
            }
        } else if (v == cancelTv) {
            // cancel() runs the cancel listener set in onCreate.
            cancel();
        }
    }

    public static class Builder {
        private Context context;
        private String desc;
        private String cancelText;
        private String confirmText;
        private View.OnClickListener confirmListener;
        private View.OnClickListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder setCancel(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setConfirm(String confirmText) {
            this.confirmText = confirmText;
            return this;
        }

        public Builder setConfirmListener(View.OnClickListener listener) {
            this.confirmListener = listener;
            return this;
        }

        public Builder setCancelListener(View.OnClickListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /**
         * Each create() returns a new dialog holding the Builder's current values, so a Builder
         * can be reused; listeners never set stay null, and the dialog checks for that before
         * calling them.
         */
        public ConfirmDialog create() {
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.desc = desc;
            dialog.cancelText = cancelText;
            dialog.confirmText = confirmText;
            dialog.confirmListener = confirmListener;
            dialog.cancelListener = cancelListener;
            return dialog;
        }
    }
}

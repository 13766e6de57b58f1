/*
 * Shows a captcha image fetched for a token that is fixed when the dialog is constructed, and lets
 * the user type the code. On submit it passes the code and token to the CheckCodeChangeListener.
 * onCreate wires the views and loads the first image. Tapping the image or the change text fetches
 * a fresh image for the same token, so the id the caller submits never changes.
 */
package com.evrovan.passportsdk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.passportsdk.PassportLoginManager;
import com.evrovan.passportsdk.http.ImageDownloaderListener;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.passportsdk.util.ViewUtil;

/**
 * Image check-code dialog of the login screen: shows the captcha for its own token and hands the
 * entered code with that token to the caller, which retries the login with them.
 */
public class PassportCheckCodeDialog extends Dialog implements View.OnClickListener {

    public interface CheckCodeChangeListener {
        void onSubmit(String checkCode, String checkCodeId);
    }

    private String clientId, clientSecret;
    private String token;
    private CheckCodeChangeListener callBack;
    private PassportTextViewWithClean inputEt;
    private ImageView checkCodeIv;

    public PassportCheckCodeDialog(Context context, String clientId, String clientSecret) {
        super(context);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // The token is the MD5 of the construction time in milliseconds, written as a decimal
        // string.
        this.token = CommonUtil.String2MD5(System.currentTimeMillis() + "");
    }

    public void setCallBack(CheckCodeChangeListener callBack) {
        this.callBack = callBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutId(getContext(), "passport_dialog_checkcode"));
        inputEt = (PassportTextViewWithClean) findViewById(ResourceUtil.getId(getContext(), "passport_dialog_checkcode_et"));
        checkCodeIv = (ImageView) findViewById(ResourceUtil.getId(getContext(), "passport_dialog_checkcode_iv"));
        TextView commitTv = (TextView) findViewById(ResourceUtil.getId(getContext(), "passport_dialog_checkcode_commit"));
        checkCodeIv.setOnClickListener(this);
        commitTv.setOnClickListener(this);
        findViewById(ResourceUtil.getId(getContext(), "passport_dialog_checkcode_change_tv")).setOnClickListener(this);
        findViewById(ResourceUtil.getId(getContext(), "passport_dialog_checkcode_cancel")).setOnClickListener(this);
        // Commit starts disabled; enabling it is left to the text listener that ViewUtil builds
        // over the input field and this button.
        commitTv.setEnabled(false);
        inputEt.addTextChangedListener(ViewUtil.getNewEditTextListener(inputEt.getEditText(),
                new EditText[] { inputEt.getEditText() }, new TextView[] { commitTv }, 0));
        changeImage();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Ids are resolved by name on each click and compared with the clicked view's id.
        // Submitting does not dismiss, so the dialog stays open unless the callback closes it.
        if (id == ResourceUtil.getId(getContext(), "passport_dialog_checkcode_commit")) {
            if (callBack != null) {
                callBack.onSubmit(inputEt.getEditString(), token);
            }
        } else if (id == ResourceUtil.getId(getContext(), "passport_dialog_checkcode_cancel")) {
            cancel();
        } else {
            // The image and the change text are the other two views wired to this listener, and
            // both land here to reload the image.
            changeImage();
        }
    }

    private void changeImage() {
        PassportLoginManager.getInstance(getContext(), clientId, clientSecret).getCheckCode(token,
                new ImageDownloaderListener() {
                    @Override
                    public void onSucc(Object obj) {
                        // The result is cast to Bitmap; on failure or a null result the previous
                        // image stays on screen.
                        if (obj != null) {
                            checkCodeIv.setImageBitmap((Bitmap) obj);
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                    }
                });
    }
}

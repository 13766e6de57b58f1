/*
 * Shows a Facebook share dialog from a bare Activity and turns its outcome into exactly one call
 * on a LoginCallback: onComplete, onCancel or onFail with an error code. The two static fields
 * carry the content and the callback from the static entry points into the instance, and each is
 * cleared as it is read. Results from the Facebook screens arrive in onActivityResult and are
 * passed to the CallbackManager, which calls the FacebookCallback registered in onCreate.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;
import com.evrovan.passportsdk.LoginCallback;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook分享的中转页面（无界面，透明主题）：承载ShareDialog，结果交给setShareCallback设置的回调
 *
 * FacebookShareManager calls startShare and then setShareCallback; the dialog is shown in onCreate,
 * which runs after both. The content is handed over in a static field, since it is not sent
 * through the Intent. Success reports {"postId": ...} through onComplete; the page closes on every
 * outcome and the callback is used once.
 */
public class FacebookShareAssistActivity extends Activity {

    private static final String TAG = "FacebookShareAssistActivity";

    /**
     * Set by startShare and cleared by onCreate as it reads it, so content is shown at most once.
     */
    private static ShareContent sShareContent;
    /**
     * Read only through takeCallback, which clears it, so only the first outcome of a round
     * reaches the caller.
     */
    private static LoginCallback sShareCallback;

    /**
     * Stays null when onCreate failed early for lack of content; onActivityResult checks for that.
     */
    private CallbackManager callbackManager;

    public static void startShare(Activity activity, ShareContent shareContent) {
        sShareContent = shareContent;
        Intent intent = new Intent(activity, FacebookShareAssistActivity.class);
        activity.startActivity(intent);
    }

    public static void setShareCallback(LoginCallback callback) {
        sShareCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the dialog of the first round is gone; its result can't arrive here.
        ShareContent content = sShareContent;
        // Because the field is cleared here, a second onCreate without a new startShare finds null
        // and takes the failure branch below instead of sharing the old content again.
        sShareContent = null;
        if (content == null) {
            Logger.i(TAG, "[onCreate] [no share content]");
            notifyFail(PassportConstant.ERR_CODE_FACEBOOK_PARAM_ERR, "share content is null");
            return;
        }

        callbackManager = CallbackManager.Factory.create();
        ShareDialog shareDialog = new ShareDialog(this);
        // The callback is registered before show, so the dialog's result has somewhere to go.
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Logger.i(TAG, "[share.onSuccess] postId=" + (result == null ? null : result.getPostId()));
                JSONObject json = new JSONObject();
                try {
                    // Without a postId the caller still gets a JSON object, only an empty one.
                    if (result != null && result.getPostId() != null) {
                        json.put("postId", result.getPostId());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The callback is taken before finishing, so any later outcome, such as a back
                // press, finds null and reports nothing more.
                LoginCallback callback = takeCallback();
                finish();
                if (callback != null) {
                    callback.onComplete(json);
                }
            }

            @Override
            public void onCancel() {
                Logger.i(TAG, "[share.onCancel]");
                LoginCallback callback = takeCallback();
                finish();
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onError(FacebookException error) {
                Logger.i(TAG, "[share.onError] " + (error == null ? null : error.getMessage()));
                notifyFail(PassportConstant.ERR_CODE_USER_SHARE_FAIL, error == null ? "facebook share fail" : error.getMessage());
            }
        });
        shareDialog.show(content);
    }

    /**
     * Read-and-clear: the first caller gets the callback and every later caller gets null.
     */
    private static LoginCallback takeCallback() {
        LoginCallback callback = sShareCallback;
        sShareCallback = null;
        return callback;
    }

    private void notifyFail(int errCode, String errMsg) {
        LoginCallback callback = takeCallback();
        finish();
        if (callback != null) {
            callback.onFail(errCode, errMsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Null when onCreate returned before creating it, and then there is no dialog whose result
        // could be passed on.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving before Facebook answered counts as a cancel.
        LoginCallback callback = takeCallback();
        finish();
        if (callback != null) {
            callback.onCancel();
        }
    }
}

package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrovan.passportsdk.util.Logger;

/**
 * Facebook login through the passport's web login page, with the Facebook app id and the
 * permissions asked for on the page's url.
 * WebViewLoginActivity stores the session (sgid, user info, openid) when the result page
 * arrives and reports through mIResponseUIListener; this manager starts that page, logs out and
 * reads the stored user info.
 */
public class FacebookLoginManager extends BaseWebLoginManager {
    private static final String TAG = FacebookLoginManager.class.getSimpleName();
    private static FacebookLoginManager sInstance;
    /**
     * Replaced on every login; WebViewLoginActivity reads it when it opens.
     */
    public static IResponseUIListener mIResponseUIListener;

    private String fbAppId;

    private FacebookLoginManager(Context context, String clientId, String clientSecret, String fbAppId) {
        super(context, clientId, clientSecret);
        this.fbAppId = fbAppId;
    }

    /**
     * Only the first call creates the instance; arguments passed to later calls are ignored.
     */
    public static synchronized ILoginManager getInstance(Context context, String clientId, String clientSecret, String fbAppId) {
        if (sInstance == null) {
            sInstance = new FacebookLoginManager(context, clientId, clientSecret, fbAppId);
        }
        return sInstance;
    }

    @Override
    public void login(Activity activity, String loginHint, IResponseUIListener listener, boolean isthird) {
        Logger.i(TAG, "##login## [login] [call] isthird=" + isthird);
        mIResponseUIListener = listener;
        Intent intent = newWebLoginIntent(activity, LoginManagerFactory.ProviderType.FACEBOOK, isthird);
        intent.putExtra("third_appid", fbAppId);
        intent.putExtra("third_params", "&scope=" + Uri.encode(PassportConstant.PERMISSIONS_FOR_FB));
        activity.startActivity(intent);
    }

    /**
     * The next getInstance call creates a new instance.
     */
    @Override
    public void destroy() {
        synchronized (FacebookLoginManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}

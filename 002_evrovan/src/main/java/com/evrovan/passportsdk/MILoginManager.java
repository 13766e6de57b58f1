package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evrovan.passportsdk.util.Logger;

/**
 * Xiaomi login through the passport's web login page. The Xiaomi app id and redirect url go
 * on the page's url; the app secret stays with the server side of the web login and is not
 * sent from here.
 * WebViewLoginActivity stores the session (sgid, user info, openid) when the result page
 * arrives and reports through mIResponseUIListener; this manager starts that page, logs out and
 * reads the stored user info.
 */
public class MILoginManager extends BaseWebLoginManager {
    private static final String TAG = MILoginManager.class.getSimpleName();
    private static MILoginManager sInstance;
    /**
     * Replaced on every login; WebViewLoginActivity reads it when it opens.
     */
    public static IResponseUIListener mIResponseUIListener;

    // 小米开放平台的appid和回调地址
    private String miAppId;
    private String miRedirectUrl;

    private MILoginManager(Context context, String miAppId, String miSecret, String miRedirectUrl, String clientId, String clientSecret) {
        super(context, clientId, clientSecret);
        this.miAppId = miAppId;
        // An empty or null redirect url falls back to the default one.
        if (TextUtils.isEmpty(miRedirectUrl)) {
            this.miRedirectUrl = PassportConstant.REDIRECT_URL_FOR_MI;
        } else {
            this.miRedirectUrl = miRedirectUrl;
        }
    }

    /**
     * Only the first call creates the instance; arguments passed to later calls are ignored.
     */
    public static synchronized ILoginManager getInstance(Context context, String miAppId, String miSecret, String miRedirectUrl, String clientId, String clientSecret) {
        if (sInstance == null) {
            sInstance = new MILoginManager(context, miAppId, miSecret, miRedirectUrl, clientId, clientSecret);
        }
        return sInstance;
    }

    @Override
    public void login(Activity activity, String loginHint, IResponseUIListener listener, boolean isthird) {
        Logger.i(TAG, "##login## [login] [call] isthird=" + isthird);
        mIResponseUIListener = listener;
        Intent intent = newWebLoginIntent(activity, LoginManagerFactory.ProviderType.MI, isthird);
        intent.putExtra("third_appid", miAppId);
        intent.putExtra("third_params", "&redirect_uri=" + Uri.encode(miRedirectUrl));
        activity.startActivity(intent);
    }

    /**
     * The next getInstance call creates a new instance.
     */
    @Override
    public void destroy() {
        synchronized (MILoginManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}

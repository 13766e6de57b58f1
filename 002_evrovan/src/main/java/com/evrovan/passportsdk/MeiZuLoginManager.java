package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrovan.passportsdk.util.Logger;

/**
 * Meizu login through the passport's web login page, in either of the two Meizu OAuth forms:
 * implicit (authType 2, response_type token) or authorization code (authType 1, response_type
 * code). The Meizu client id, redirect url and scope go on the page's url.
 * WebViewLoginActivity stores the session (sgid, user info, openid) when the result page
 * arrives and reports through mIResponseUIListener; this manager starts that page, logs out and
 * reads the stored user info.
 */
public class MeiZuLoginManager extends BaseWebLoginManager {
    private static final String TAG = MeiZuLoginManager.class.getSimpleName();
    private static MeiZuLoginManager sInstance;
    /**
     * Replaced on every login; WebViewLoginActivity reads it when it opens.
     */
    public static IResponseUIListener mIResponseUIListener;

    /** 授权方式：1 authcode，2 implicit（response_type token） */
    private static final int AUTH_TYPE_IMPLICIT = 2;
    private int authType;
    private String redirectUrl;
    private String meizuClientId;
    private String scope;

    private MeiZuLoginManager(Context context, String clientId, String clientSecret, int authType, String redirectUrl, String meizuClientId, String scope) {
        super(context, clientId, clientSecret);
        this.authType = authType;
        this.redirectUrl = redirectUrl;
        this.meizuClientId = meizuClientId;
        this.scope = scope;
    }

    /**
     * Only the first call creates the instance. The two factory types share it, so a later call only
     * switches the auth type; its other arguments are ignored.
     */
    public static synchronized ILoginManager getInstance(Context context, String clientId, String clientSecret, int authType, String redirectUrl, String meizuClientId, String scope) {
        if (sInstance == null) {
            sInstance = new MeiZuLoginManager(context, clientId, clientSecret, authType, redirectUrl, meizuClientId, scope);
        }
        sInstance.authType = authType;
        return sInstance;
    }

    @Override
    public void login(Activity activity, String loginHint, IResponseUIListener listener, boolean isthird) {
        Logger.i(TAG, "##login## [login] [call] isthird=" + isthird);
        mIResponseUIListener = listener;
        LoginManagerFactory.ProviderType type = authType == AUTH_TYPE_IMPLICIT
                ? LoginManagerFactory.ProviderType.MEIZU_IMPLICIT : LoginManagerFactory.ProviderType.MEIZU_AUTHCODE;
        Intent intent = newWebLoginIntent(activity, type, isthird);
        intent.putExtra("third_appid", meizuClientId);
        intent.putExtra("third_params", "&redirect_uri=" + Uri.encode(redirectUrl)
                + "&scope=" + Uri.encode(scope)
                + "&response_type=" + (authType == AUTH_TYPE_IMPLICIT ? "token" : "code"));
        activity.startActivity(intent);
    }

    /**
     * The next getInstance call creates a new instance.
     */
    @Override
    public void destroy() {
        synchronized (MeiZuLoginManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}

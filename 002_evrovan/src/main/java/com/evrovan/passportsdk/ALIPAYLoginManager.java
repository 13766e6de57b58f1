package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evrovan.passportsdk.util.Logger;

/**
 * Alipay login through the passport's web login page, with the Alipay app id and partner id
 * (pid) on the page's url.
 * WebViewLoginActivity stores the session (sgid, user info, openid) when the result page
 * arrives and reports through mIResponseUIListener; this manager starts that page, logs out and
 * reads the stored user info.
 */
public class ALIPAYLoginManager extends BaseWebLoginManager {
    private static final String TAG = ALIPAYLoginManager.class.getSimpleName();
    private static ALIPAYLoginManager sInstance;
    /**
     * Replaced on every login; WebViewLoginActivity reads it when it opens.
     */
    public static IResponseUIListener mIResponseUIListener;

    private String alipayAppId;
    private String alipayPid;

    private ALIPAYLoginManager(Context context, String clientId, String clientSecret, String alipayAppId, String alipayPid) {
        super(context, clientId, clientSecret);
        this.alipayAppId = alipayAppId;
        this.alipayPid = alipayPid;
    }

    /**
     * Only the first call creates the instance; arguments passed to later calls are ignored.
     */
    public static synchronized ILoginManager getInstance(Context context, String clientId, String clientSecret, String alipayAppId, String alipayPid) {
        if (sInstance == null) {
            sInstance = new ALIPAYLoginManager(context, clientId, clientSecret, alipayAppId, alipayPid);
        }
        return sInstance;
    }

    @Override
    public void login(Activity activity, String loginHint, IResponseUIListener listener, boolean isthird) {
        Logger.i(TAG, "##login## [login] [call] isthird=" + isthird);
        mIResponseUIListener = listener;
        Intent intent = newWebLoginIntent(activity, LoginManagerFactory.ProviderType.ALIPAY, isthird);
        intent.putExtra("third_appid", alipayAppId);
        if (!TextUtils.isEmpty(alipayPid)) {
            intent.putExtra("third_params", "&pid=" + Uri.encode(alipayPid));
        }
        activity.startActivity(intent);
    }

    /**
     * The next getInstance call creates a new instance.
     */
    @Override
    public void destroy() {
        synchronized (ALIPAYLoginManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}

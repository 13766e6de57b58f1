package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evrovan.passportsdk.util.Logger;

/**
 * Union (SOGOUNION) login through the passport's web login page.
 * WebViewLoginActivity stores the session (sgid, user info, openid) when the result page
 * arrives and reports through mIResponseUIListener; this manager starts that page, logs out and
 * reads the stored user info.
 */
public class UnionLoginManager extends BaseWebLoginManager {
    private static final String TAG = UnionLoginManager.class.getSimpleName();
    private static UnionLoginManager sInstance;
    /**
     * Replaced on every login; WebViewLoginActivity reads it when it opens.
     */
    public static IResponseUIListener mIResponseUIListener;

    private UnionLoginManager(Context context, String clientId, String clientSecret) {
        super(context, clientId, clientSecret);
    }

    /**
     * Only the first call creates the instance; arguments passed to later calls are ignored.
     */
    public static synchronized ILoginManager getInstance(Context context, String clientId, String clientSecret) {
        if (sInstance == null) {
            sInstance = new UnionLoginManager(context, clientId, clientSecret);
        }
        return sInstance;
    }

    @Override
    public void login(Activity activity, String loginHint, IResponseUIListener listener, boolean isthird) {
        Logger.i(TAG, "##login## [login] [call] isthird=" + isthird);
        mIResponseUIListener = listener;
        Intent intent = newWebLoginIntent(activity, LoginManagerFactory.ProviderType.SOGOUNION, isthird);
        activity.startActivity(intent);
    }

    /**
     * The next getInstance call creates a new instance.
     */
    @Override
    public void destroy() {
        synchronized (UnionLoginManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}

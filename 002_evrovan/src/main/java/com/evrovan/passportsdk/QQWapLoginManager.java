package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evrovan.passportsdk.util.Logger;

/**
 * QQ login through the passport's QQ web (wap) login page, with the QQ wap app id on the page's
 * url. It can also be started from a non-Activity context, as PassportService does for another
 * app. WebViewLoginActivity stores the session (sgid, user info, openid), unless it is another
 * app's, when the result page arrives and reports through mIResponseUIListener; this manager
 * starts that page, logs out and reads the stored user info.
 */
public class QQWapLoginManager extends BaseWebLoginManager {
    private static final String TAG = QQWapLoginManager.class.getSimpleName();
    private static QQWapLoginManager sInstance;
    /**
     * Replaced on every login; WebViewLoginActivity reads it when it opens.
     */
    public static IResponseUIListener mIResponseUIListener;

    // QQ wap登录使用的appid
    private String qqWapAppId;

    /**
     * PassportService makes one for each app it logs in for, with that app's ids, so the
     * getInstance one keeps this app's own.
     */
    public QQWapLoginManager(Context context, String qqWapAppId, String clientId, String clientSecret) {
        super(context, clientId, clientSecret);
        this.qqWapAppId = qqWapAppId;
    }

    /**
     * Only the first call creates the instance; arguments passed to later calls are ignored.
     */
    public static synchronized QQWapLoginManager getInstance(Context context, String qqWapAppId, String clientId, String clientSecret) {
        if (sInstance == null) {
            sInstance = new QQWapLoginManager(context, qqWapAppId, clientId, clientSecret);
        }
        return sInstance;
    }

    @Override
    public void login(Activity activity, String loginHint, IResponseUIListener listener, boolean isthird) {
        Logger.i(TAG, "##login## [login] [call] isthird=" + isthird);
        startWebLogin(activity, listener, isthird, false);
    }

    /**
     * 为其他应用发起QQ wap登录（PassportService），登录页在新的任务栈中打开；登录结果只交给调用方，
     * 本应用的登录状态不变
     */
    public void login(Context context, IResponseUIListener listener) {
        Logger.i(TAG, "##login## [login] [call] context=" + context);
        startWebLogin(context, listener, true, true);
    }

    private void startWebLogin(Context context, IResponseUIListener listener, boolean isthird, boolean forOtherApp) {
        mIResponseUIListener = listener;
        Intent intent = newWebLoginIntent(context, LoginManagerFactory.ProviderType.QQWAP, isthird);
        intent.putExtra("third_appid", qqWapAppId);
        intent.putExtra("for_other_app", forOtherApp);
        // Outside an Activity there is no task to put the page in.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The next getInstance call creates a new instance.
     */
    @Override
    public void destroy() {
        synchronized (QQWapLoginManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}

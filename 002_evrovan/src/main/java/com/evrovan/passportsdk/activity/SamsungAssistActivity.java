/*
 * Obtains a Samsung account access token through Android's AccountManager and passes it, or a
 * failure, to the listener held in SamsungLoginManager. onCreate checks the appId, then asks for a
 * token for the first account of the type, or first runs addAccount and then asks for a token for
 * the account it names. Both AccountManager calls answer through callbacks, and every outcome goes
 * to notifySuccess or notifyFail, which the reported flag lets through only once. A static
 * sInstance lets dismiss close the open page, and a newly created page finishes an older one that
 * is still open.
 */
package com.evrovan.passportsdk.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.SamsungLoginManager;
import com.evrovan.passportsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 三星帐号登录的中转页面（无界面，透明主题）
 *
 * Gets an access token for the Samsung account on the device through the system AccountManager
 * (account type "com.osp.app.signin", token type = the Samsung app id) and reports it to the
 * static SamsungLoginManager.ISamsungListener as {"authType":1, "accessToken", "clientId",
 * "apiServerUrl", "authServerUrl"}; the server URLs come with the token or from the account's
 * user data, "" when neither has them. Without an account on the device the Samsung account's own
 * sign-in screen is opened first. A cancel or an error goes to onFail. The listener closes this
 * page through dismiss.
 */
public class SamsungAssistActivity extends Activity {

    private static final String TAG = SamsungAssistActivity.class.getSimpleName();

    /**
     * Account type used for the account lookup, addAccount, getAuthToken and invalidateAuthToken.
     */
    private static final String ACCOUNT_TYPE = "com.osp.app.signin";
    /** authType 1: an access token for the signed-in account. */
    private static final int AUTH_TYPE_TOKEN = 1;

    /**
     * Intent extras written by start and read by onCreate; missing booleans read as false.
     */
    private static final String KEY_APP_ID = "appId";
    private static final String KEY_LOGGED_IN = "isLoggedIn";
    private static final String KEY_REFRESH = "refreshToken";

    /**
     * Looked up first in the getAuthToken result bundle and then in the account's user data.
     */
    private static final String KEY_API_SERVER_URL = "api_server_url";
    private static final String KEY_AUTH_SERVER_URL = "auth_server_url";

    /** The open instance, closed by dismiss. */
    private static SamsungAssistActivity sInstance;

    /**
     * Doubles as the auth token type in addAccount, peekAuthToken and getAuthToken.
     */
    private String appId;
    /**
     * Set by the first notifySuccess or notifyFail. Any later report, such as a back press after
     * an error, is dropped.
     */
    private boolean reported;

    /**
     * @param isLoggedIn   whether a Samsung account is already on the device
     * @param refreshToken when true the cached token is dropped first, so a fresh one is issued
     */
    public static void start(Activity activity, String appId, boolean isLoggedIn, boolean refreshToken) {
        Intent intent = new Intent(activity, SamsungAssistActivity.class);
        intent.putExtra(KEY_APP_ID, appId);
        intent.putExtra(KEY_LOGGED_IN, isLoggedIn);
        intent.putExtra(KEY_REFRESH, refreshToken);
        activity.startActivity(intent);
    }

    /**
     * Static synchronized locks the same class monitor as the blocks in onCreate and onDestroy, so
     * the three never change sInstance at the same time.
     */
    public static synchronized void dismiss() {
        if (sInstance != null) {
            sInstance.finish();
            sInstance = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (SamsungAssistActivity.class) {
            if (sInstance != null && sInstance != this) {
                sInstance.finish();
            }
            sInstance = this;
        }
        Intent intent = getIntent();
        appId = intent.getStringExtra(KEY_APP_ID);
        // A missing or empty appId fails at once, because every AccountManager call here uses it
        // as the token type.
        if (TextUtils.isEmpty(appId)) {
            notifyFail(PassportConstant.ERR_CODE_BAD_PARAMS, "Samsung appId为空");
            return;
        }
        boolean isLoggedIn = intent.getBooleanExtra(KEY_LOGGED_IN, false);
        boolean refresh = intent.getBooleanExtra(KEY_REFRESH, false);
        Logger.i(TAG, "[onCreate] isLoggedIn=" + isLoggedIn + ",refresh=" + refresh);
        try {
            Account account = findAccount();
            // An account is used directly only when the caller says one is signed in and the
            // lookup finds it. isLoggedIn true with no account found still goes to sign-in.
            if (isLoggedIn && account != null) {
                requestToken(account, refresh);
            } else {
                signIn();
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyFail(PassportConstant.ERR_CODE_AUTH_EXCEPTION, "登录异常");
        }
    }

    @SuppressLint("MissingPermission")
    private Account findAccount() {
        // Picks the first account when there are several; null when there are none.
        Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        return accounts != null && accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Opens the Samsung account sign-in; its answer names the new account, then the token is
     * requested for it.
     */
    private void signIn() {
        // Passing this Activity lets AccountManager open the sign-in screen itself; the null
        // handler makes the callback run on the main thread.
        AccountManager.get(this).addAccount(ACCOUNT_TYPE, appId, null, null, this,
                new AccountManagerCallback<Bundle>() {
                    @Override
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            Bundle result = future.getResult();
                            String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
                            // If the result names no account, the device is searched again, so an
                            // account added without a returned name is still found.
                            Account account = TextUtils.isEmpty(name) ? findAccount()
                                    : new Account(name, ACCOUNT_TYPE);
                            if (account == null) {
                                notifyFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, "操作被取消");
                            } else {
                                // A newly added account has no cached token, so no refresh is
                                // asked for.
                                requestToken(account, false);
                            }
                        } catch (Exception e) {
                            onError(e);
                        }
                    }
                }, null);
    }

    @SuppressLint("MissingPermission")
    private void requestToken(final Account account, boolean refresh) {
        final AccountManager am = AccountManager.get(this);
        // Dropping the cached token makes getAuthToken issue a new one instead of returning the
        // old one; peekAuthToken only reads the cache.
        if (refresh) {
            String cached = am.peekAuthToken(account, appId);
            if (!TextUtils.isEmpty(cached)) {
                am.invalidateAuthToken(ACCOUNT_TYPE, cached);
            }
        }
        am.getAuthToken(account, appId, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle result = future.getResult();
                    String token = result.getString(AccountManager.KEY_AUTHTOKEN);
                    // A result without a token is reported as a denial, not as an exception.
                    if (TextUtils.isEmpty(token)) {
                        notifyFail(PassportConstant.ERR_CODE_AUTH_DENIED, "获取三星帐号授权失败");
                        return;
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("authType", AUTH_TYPE_TOKEN);
                    obj.put("accessToken", token);
                    obj.put("clientId", appId);
                    obj.put("apiServerUrl", serverUrl(am, account, result, KEY_API_SERVER_URL));
                    obj.put("authServerUrl", serverUrl(am, account, result, KEY_AUTH_SERVER_URL));
                    notifySuccess(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyFail(PassportConstant.ERR_CODE_JSON_ERR, e.toString());
                } catch (Exception e) {
                    onError(e);
                }
            }
        }, null);
    }

    /**
     * Example: no api_server_url in the result but "x" in the user data gives "x"; with neither it
     * gives "", never null.
     */
    private static String serverUrl(AccountManager am, Account account, Bundle result, String key) {
        String url = result.getString(key);
        if (TextUtils.isEmpty(url)) {
            url = am.getUserData(account, key);
        }
        return url == null ? "" : url;
    }

    private void onError(Exception e) {
        e.printStackTrace();
        // future.getResult throws this when the user backs out of the Samsung screen, so it is
        // reported as a cancel rather than as an error.
        if (e instanceof OperationCanceledException) {
            notifyFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, "操作被取消");
        } else {
            notifyFail(PassportConstant.ERR_CODE_AUTH_EXCEPTION, "三星帐号授权异常");
        }
    }

    /** Reports once; the listener closes the page. */
    private void notifySuccess(JSONObject obj) {
        if (reported) {
            return;
        }
        reported = true;
        IResponseUIListener listener = SamsungLoginManager.ISamsungListener;
        if (listener != null) {
            listener.onSuccess(obj);
        } else {
            dismiss();
        }
    }

    private void notifyFail(int errCode, String errMsg) {
        if (reported) {
            return;
        }
        reported = true;
        Logger.i(TAG, "[notifyFail] errCode=" + errCode + ",errMsg=" + errMsg);
        IResponseUIListener listener = SamsungLoginManager.ISamsungListener;
        if (listener != null) {
            listener.onFail(errCode, errMsg);
        } else {
            dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // The page is dismissed even when a result was already reported and notifyFail therefore
        // did nothing.
        notifyFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, "操作被取消");
        dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (SamsungAssistActivity.class) {
            // Leaves sInstance alone when a newer page has already replaced this one.
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}

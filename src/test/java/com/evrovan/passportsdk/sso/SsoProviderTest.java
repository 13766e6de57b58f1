package com.evrovan.passportsdk.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.Button;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.activity.LoginActivity;
import com.evrovan.passportsdk.codec.EncryptTool;
import com.evrovan.passportsdk.entity.UserInfoEntity;
import com.evrovan.passportsdk.prefs.UserInfoManager;
import com.evrovan.passportsdk.prefs.UserInfoPreferences;
import com.evrovan.passportsdk.provider.ProviderTestBase;
import com.evrovan.passportsdk.service.PassportService;
import com.evrovan.passportsdk.view.PassportTextViewWithClean;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * J24: this app serves its signed-in account to the other apps that carry the SDK: the encrypted
 * pp_userinfo found through PassportUploadService's action, and PassportService's Messenger
 * (what=1; what=2, the QQ web login for a caller, is QQLoginTest's).
 */
public class SsoProviderTest extends ProviderTestBase {

    private JSONObject login;
    private Bundle reply;

    @Test
    public void loginIsServedEncryptedToOtherApps() throws Exception {
        server.addAccount("t10_provider", "secret10");
        // Signed out: the service answers what=1 without user info.
        send(bindPassportService(), 1);
        assertFalse(reply.containsKey("userinfo"));
        reply = null;

        logInThroughLoginScreen("t10_provider", "secret10");
        String userid = login.getString("userid");

        // Stored encrypted, under this package's name.
        SharedPreferences raw = app().getSharedPreferences(app().getPackageName() + "."
                + UserInfoPreferences.FILE_NAME, 0);
        String stored = raw.getString(UserInfoPreferences.PARAM_USERID, "");
        assertFalse(stored.contains(userid));
        assertEquals(userid, EncryptTool.decryptAES(stored));

        // A reader finds the app by the upload service's action (manifest) and decrypts the account.
        ArrayList<UserInfoEntity> list = UserInfoManager.getInstance(app()).getUserInfoList(null, null);
        assertEquals(1, list.size());
        assertEquals(app().getPackageName(), list.get(0).getPackageName());
        assertEquals(login.getString("uniqname"), list.get(0).getUniqname());
        assertEquals(login.getString("large_avatar"), list.get(0).getAvataurl());

        // The bound service answers what=1 with the encrypted user info.
        send(bindPassportService(), 1);
        String info = EncryptTool.decryptAES(reply.getString("userinfo"));
        assertEquals(userid, new JSONObject(info).getString("userid"));
    }

    private IBinder bindPassportService() {
        return Robolectric.buildService(PassportService.class).create().get().onBind(new Intent());
    }

    /** Sends what to the service as another app does, and waits for the reply. */
    private void send(IBinder binder, int what) throws Exception {
        Message msg = Message.obtain(null, what);
        msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message answer) {
                reply = answer.getData();
            }
        });
        new Messenger(binder).send(msg);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reply != null;
            }
        });
    }

    /** J03 as the host runs it: factory, SOGOU manager, the login screen, Login tapped. */
    private void logInThroughLoginScreen(String account, String password) throws Exception {
        Activity host = host();
        LoginManagerFactory.getInstance(host).createLoginManager(host, entity(), LoginManagerFactory.ProviderType.SOGOU)
                .login(host, null, new IResponseUIListener() {
                    public void onSuccess(JSONObject obj) {
                        login = obj;
                    }

                    public void onFail(int errCode, String errMsg) {
                    }
                }, false);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ((PassportTextViewWithClean) view(screen, "passport_activity_login_account_et")).getEditText().setText(account);
        ((PassportTextViewWithClean) view(screen, "passport_activity_login_psw_et")).getEditText().setText(password);
        ((Button) view(screen, "passport_activity_login_login_btn")).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login != null;
            }
        });
        assertNotNull(login.optString("sgid", null));
    }

    static android.view.View view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }
}

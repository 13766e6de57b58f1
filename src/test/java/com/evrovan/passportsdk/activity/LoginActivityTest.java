/*
 * Tests password login the way a host runs it: the factory gives a SOGOU manager, whose login()
 * starts LoginActivity. The started intent is read from Robolectric and built into a real screen.
 * The test then fills in account and password and taps the login button. Success must reach the
 * host's listener and store the session; a wrong password must stay on the screen with an error.
 */
package com.evrovan.passportsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.prefs.UserInfoPreferences;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.passportsdk.view.PassportTextViewWithClean;
import com.evrovan.testutil.SdkTestBase;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * J03: a host logs in with an own account and password through the SDK's login screen
 * (factory -> SogouLoginManager -> LoginActivity -> passport server).
 */
public class LoginActivityTest extends SdkTestBase {

    /**
     * Filled only by the listener's onSuccess; stays null while login has not succeeded.
     */
    private JSONObject result;
    /**
     * Filled only by onFail as "code message"; both tests expect it to stay null.
     */
    private String failure;

    @Test
    public void passwordLoginReachesListenerAndStoresSession() throws Exception {
        server.addAccount("t5_login_ok", "secret1");
        final LoginActivity screen = openLoginScreen();

        submit(screen, "t5_login_ok", "secret1");
        // The request finishes on another thread, so the test polls until onSuccess has set
        // result.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result != null;
            }
        });

        String sgid = result.getString("sgid");
        assertTrue(server.isSgidValid(sgid));
        // The session is stored in three places, the sgid preference, the user id preference and
        // the cached user info JSON, and all must agree with the listener's data.
        assertEquals(sgid, PreferenceUtil.getSgid(screen));
        assertEquals(result.getString("userid"), UserInfoPreferences.getInstance(screen).readUserId());
        assertEquals(result.getString("userid"), new JSONObject(PreferenceUtil.getUserinfo(screen)).getString("userid"));
        assertTrue(screen.isFinishing());
        assertNull(failure);
    }

    @Test
    public void wrongPasswordShowsErrorOnScreenAndKeepsListenerQuiet() throws Exception {
        server.addAccount("t5_login_bad", "secret1");
        final LoginActivity screen = openLoginScreen();
        // Errors appear in this view on the screen itself, not through the listener.
        final TextView toast = (TextView) view(screen, "passport_activity_base_toast_tv");

        submit(screen, "t5_login_bad", "wrong1");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toast.getText().length() > 0;
            }
        });

        assertEquals("账号或密码错误", toast.getText().toString());
        assertNull(result);
        assertNull(failure);
        assertFalse(screen.isFinishing());
        // A failed login stores no session, so the sgid preference reads as an empty string.
        assertEquals("", PreferenceUtil.getSgid(screen));
    }

    /** The host's part: factory, manager for SOGOU, login; returns the screen the SDK started. */
    private LoginActivity openLoginScreen() {
        // A bare Activity stands for the host app; it only needs to start the SDK's screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserEntity entity = new UserEntity();
        entity.setClientId("1120");
        entity.setClientSecret("t5secret");
        LoginManagerFactory.getInstance(host)
                .createLoginManager(host, entity, LoginManagerFactory.ProviderType.SOGOU)
                .login(host, null, new IResponseUIListener() {
                    @Override
                    public void onSuccess(JSONObject obj) {
                        result = obj;
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        failure = errCode + " " + errMsg;
                    }
                }, false);
        // login() only starts LoginActivity by intent; Robolectric records it, and it must target
        // LoginActivity.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // Building the screen from the started intent keeps whatever extras the manager put on it.
        return Robolectric.buildActivity(LoginActivity.class, started).setup().get();
    }

    private static void submit(Activity screen, String account, String password) {
        ((PassportTextViewWithClean) view(screen, "passport_activity_login_account_et")).getEditText().setText(account);
        ((PassportTextViewWithClean) view(screen, "passport_activity_login_psw_et")).getEditText().setText(password);
        Button login = (Button) view(screen, "passport_activity_login_login_btn");
        // The button must already be enabled once both fields hold text, otherwise the click would
        // do nothing.
        assertTrue(login.isEnabled());
        login.performClick();
    }

    /**
     * Views are looked up by resource name at run time instead of through a generated R class.
     */
    private static android.view.View view(Activity activity, String name) {
        return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
    }
}

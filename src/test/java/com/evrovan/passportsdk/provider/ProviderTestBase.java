/*
 * Shared helpers for provider login tests. They build hosts, entities and login managers through
 * LoginManagerFactory, fake installed packages and granted permissions, and play the permission
 * and web login screens. Answer holds the single outcome of a login or getUserInfo call and polls
 * for it with waitFor. assertStoredThenLogout and assertNothingStored check the stored session
 * against the test server. useRefusingServer swaps in a server that refuses every request, and
 * stopRefusingServer stops it after each test.
 */
package com.evrovan.passportsdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.passportsdk.activity.WebViewLoginActivity;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.permission.RequestActivity;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.testutil.SdkTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** What a host does around a provider login, and the checks each provider job ends with. */
public abstract class ProviderTestBase extends SdkTestBase {

    /**
     * Set on every entity() as its client id; the QQ tests expect it as client_id in the web login
     * URL.
     */
    protected static final String CLIENT_ID = "2001";
    protected static final String CLIENT_SECRET = "provider-secret";

    private HttpServer refusing;

    /** The listener a host hands to login; keeps its answer. */
    protected static class Answer implements IResponseUIListener {
        /**
         * The fields are volatile because the callbacks may run on a different thread from the one
         * polling in await.
         */
        volatile JSONObject data;
        volatile Integer code;

        public void onSuccess(JSONObject result) {
            data = result;
        }

        public void onFail(int errCode, String errMsg) {
            code = errCode;
        }

        private void await() throws Exception {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Done at the first answer of either kind.
                    return data != null || code != null;
                }
            });
        }

        JSONObject awaitSuccess() throws Exception {
            await();
            // On failure the message shows the error code received.
            assertEquals("failed with " + code, null, code);
            return data;
        }

        int awaitFail() throws Exception {
            await();
            // A failure must not also carry data. After await, code is then non-null, so the
            // unboxing below cannot throw.
            assertEquals(null, data);
            return code;
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected static UserEntity entity() {
        UserEntity ue = new UserEntity();
        ue.setClientId(CLIENT_ID);
        ue.setClientSecret(CLIENT_SECRET);
        return ue;
    }

    protected static ILoginManager manager(UserEntity ue, LoginManagerFactory.ProviderType type) {
        return LoginManagerFactory.getInstance(app()).createLoginManager(app(), ue, type);
    }

    /** Puts a vendor app on the device, as the SDK's "installed" checks see it. */
    protected static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "8.0.0";
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    protected static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** The user denies the permissions the login asks for, then cancels the settings dialog. */
    protected static void denyPermissions(Activity host) {
        // The login started RequestActivity from the host; it is built from that queued intent.
        RequestActivity page = Robolectric.buildActivity(RequestActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        String[] asked = shadowOf(page).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // Unlike the permission test's all-zero array, every entry here is PERMISSION_DENIED.
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        page.onRequestPermissionsResult(2, asked, results);
        // Idling lets the settings dialog shown after the denial appear before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling that dialog is what ends the login with its failure.
        ShadowDialog.getLatestDialog().findViewById(id("passport_dialog_confirm_cancel")).performClick();
    }

    protected static int id(String name) {
        // Looks up a view id by name in this app's resources; getIdentifier returns 0 for an
        // unknown name.
        return app().getResources().getIdentifier(name, "id", app().getPackageName());
    }

    /**
     * sgid, openid, user info and the provider are stored, getUserInfo reads them back, and logout
     * ends the session on the server and clears it here.
     */
    protected static void assertStoredThenLogout(ILoginManager manager, LoginManagerFactory.ProviderType type,
            JSONObject data, String openid) throws Exception {
        final String sgid = data.getString("sgid");
        assertEquals(sgid, PreferenceUtil.getSgid(app()));
        assertEquals(type.toString(), manager.getLastLoginType());
        // The server must also hold the sgid as a live session.
        assertTrue(server.isSgidValid(sgid));
        if (openid != null) {
            assertEquals(openid, manager.getThirdPartOpenId());
        }
        Answer info = new Answer();
        manager.getUserInfo(info);
        JSONObject stored = info.awaitSuccess();
        assertEquals(data.getString("uniqname"), stored.getString("uniqname"));
        // optString turns a missing openid into an empty string, so entries without one still
        // compare equal.
        assertEquals(data.optString("openid"), stored.optString("openid"));

        manager.logout();
        // Logout reaches the server asynchronously, so the test polls until the sgid is no longer
        // valid.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !server.isSgidValid(sgid);
            }
        });
        assertNothingStored();
        Answer none = new Answer();
        manager.getUserInfo(none);
        // After logout, getUserInfo must fail; any error code passes.
        assertNotNull(none.awaitFail());
    }

    protected static void assertNothingStored() {
        // Both a null and an empty sgid count as nothing stored.
        assertTrue(TextUtils.isEmpty(PreferenceUtil.getSgid(app())));
    }

    /**
     * Plays the passport's web login page in WebViewLoginActivity (Robolectric's WebView loads
     * nothing): the page redirects, as its user accepts, to the result URL the WebViewClient gets.
     */
    protected static WebViewLoginActivity runWebLogin(Intent started) throws Exception {
        assertEquals(WebViewLoginActivity.class.getName(), started.getComponent().getClassName());
        return runWebLogin(Robolectric.buildActivity(WebViewLoginActivity.class, started).setup().get());
    }

    /** The same on a page that is already open. */
    protected static WebViewLoginActivity runWebLogin(WebViewLoginActivity page) throws Exception {
        WebView webView = (WebView) page.findViewById(id("login_webview"));
        ShadowWebView shadow = shadowOf(webView);
        // Requests the URL the page loaded straight from the test server, with redirects off, to
        // read the 302 Location.
        HttpURLConnection c = (HttpURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String result = c.getHeaderField("Location");
        c.disconnect();
        // Hands the redirect target to the WebViewClient as the WebView would. The client must
        // claim it and finish the page.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, result));
        assertTrue(page.isFinishing());
        return page;
    }

    /** Points the SDK at a passport server that refuses every request (status 10010). */
    protected void useRefusingServer() throws Exception {
        // Port 0 lets the OS pick a free port, read back below for the base URL.
        refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = "{\"status\":\"10010\",\"statusText\":\"refused\",\"data\":{}}".getBytes("UTF-8");
                // The HTTP status is 200; the refusal is carried only in the JSON body's status
                // field.
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        refusing.start();
        // The passport.base.url system property points SDK requests at this server.
        System.setProperty("passport.base.url", "http://127.0.0.1:" + refusing.getAddress().getPort() + "/");
        // Clears the preferences named after the package plus .pp_uploadConfig, then calls
        // refConfigUrl, so the config is rebuilt after the property change.
        app().getSharedPreferences(app().getPackageName() + ".pp_uploadConfig", 0).edit().clear().commit();
        PassportInternalConstant.refConfigUrl(app());
    }

    @After
    public void stopRefusingServer() {
        // Stops the server only if this test started one.
        if (refusing != null) {
            refusing.stop(0);
        }
    }
}

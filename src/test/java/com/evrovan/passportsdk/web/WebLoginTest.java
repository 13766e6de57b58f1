/*
 * Runs the providers that log in through a web page in WebViewLoginActivity. open() starts a login
 * from a fresh host and builds the screen it requests. run() plays one provider's whole cycle: it
 * feeds a page error, then sends the real login request with HttpURLConnection and hands the 302
 * redirect to the screen's WebViewClient, as the WebView would. It then checks the stored session,
 * getUserInfo and logout. webResultRules feeds hand-built result URLs to check how the screen
 * parses them. The asked field carries the requested provider from manager() to run()'s login-type
 * check.
 */
package com.evrovan.passportsdk.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.passportsdk.BaiduLoginManager;
import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.WebViewLoginActivity;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.testutil.SdkTestBase;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The providers that log in through the passport's web login in WebViewLoginActivity, each from
 * createLoginManager to logout against the stand-in, and the rules the activity applies to the
 * result URL.
 */
public class WebLoginTest extends SdkTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** What reached a provider's listener. */
    private static class Recorder implements IResponseUIListener {
        /**
         * Every callback is appended, so tests compare counts to catch a second callback.
         */
        final List<JSONObject> ok = new ArrayList<JSONObject>();
        final List<Integer> fails = new ArrayList<Integer>();

        @Override
        public void onSuccess(JSONObject result) {
            ok.add(result);
        }

        @Override
        public void onFail(int code, String msg) {
            fails.add(code);
        }
    }

    /**
     * Client 2001 is what run() expects in every login URL; each test adds its provider's own
     * keys.
     */
    private static UserEntity entity() {
        UserEntity ue = new UserEntity();
        ue.setClientId("2001");
        ue.setClientSecret("web-secret");
        return ue;
    }

    /** The provider the test last asked the factory for. */
    private ProviderType asked;

    private ILoginManager manager(UserEntity ue, ProviderType type) {
        // Recorded before the factory call, which may throw, as meizu() expects while no redirect
        // URL is set.
        asked = type;
        return LoginManagerFactory.getInstance(app).createLoginManager(app, ue, type);
    }

    /** Starts the login from a host activity and opens the screen it asked for. */
    private WebViewLoginActivity open(ILoginManager manager, IResponseUIListener l, boolean isthird) {
        // A new host for each call, so its next started activity is the one this login requested.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        manager.login(host, null, l, isthird);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewLoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewLoginActivity.class, next).setup().get();
    }

    private static WebView web(Activity screen) {
        return (WebView) screen.findViewById(ResourceUtil.getId(screen, "login_webview"));
    }

    private static WebViewClient client(Activity screen) {
        return shadowOf(web(screen)).getWebViewClient();
    }

    /** Hands a URL the page went to to the screen, as the WebView would. */
    private static boolean navigate(Activity screen, String url) {
        // Returns the client's answer: in these tests, true for the first result URL carrying
        // sgid, and false for other pages and for any later URL.
        return client(screen).shouldOverrideUrlLoading(web(screen), url);
    }

    /**
     * One provider's job: a page error on a first screen, reported once and closing it; on a
     * second the page the screen loads is fetched from the stand-in (posting form, if any) and its
     * redirect handed on. Checks what is stored, getUserInfo, getThirdPartOpenId and logout; returns the result.
     */
    private JSONObject run(ILoginManager manager, String provider, String appId, String params,
            String form) throws Exception {
        Recorder l = new Recorder();
        WebViewLoginActivity screen = open(manager, l, false);
        // A page error with code -2 must close the screen and report -2 to the listener.
        client(screen).onReceivedError(web(screen), -2, "net down", "x");
        assertTrue(screen.isFinishing());
        // Back and a result URL after the close must add nothing, leaving fails at [-2] and ok
        // empty.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(navigate(screen, server.getBaseUrl() + "connect/login/result?sgid=s0"));
        assertEquals(Arrays.asList(-2), l.fails);
        assertTrue(l.ok.isEmpty());

        // The same Recorder is reused, so after the success, fails still holds only the -2 from
        // the first screen.
        screen = open(manager, l, true);
        String url = shadowOf(web(screen)).getLastLoadedUrl();
        // Built from provider, type=wap, client_id and thirdInfo=1, then third_appid when the
        // provider has one and its own params; for Facebook that ends
        // &thirdInfo=1&third_appid=fb-app&scope=public_profile.
        assertEquals(server.getBaseUrl() + "connect/login?provider=" + provider + "&type=wap&client_id=2001"
                + "&thirdInfo=1" + (appId == null ? "" : "&third_appid=" + appId) + params, url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the Location the server sends can be handed to the
        // screen.
        c.setInstanceFollowRedirects(false);
        // Among these tests only sogouWeb posts a form, the account's credentials; the rest send a
        // plain request.
        if (form != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        assertEquals(302, c.getResponseCode());
        String location = c.getHeaderField("Location");
        c.disconnect();
        assertTrue(navigate(screen, location));
        assertTrue(screen.isFinishing());
        assertEquals(1, l.ok.size());
        assertEquals(1, l.fails.size());

        JSONObject result = l.ok.get(0);
        final String sgid = result.getString("sgid");
        String userid = result.getString("userid");
        assertTrue(server.isSgidValid(sgid));
        assertEquals(sgid, PreferenceUtil.getSgid(app));
        assertEquals(userid, LoginManagerFactory.getUserId(app));
        Recorder info = new Recorder();
        manager.getUserInfo(info);
        JSONObject stored = info.ok.get(0);
        // The stored info keeps userid and uniqname but leaves out sgid.
        assertFalse(stored.has("sgid"));
        assertEquals(userid, stored.getString("userid"));
        assertEquals(result.getString("uniqname"), stored.getString("uniqname"));
        // No openid is kept for these userids; webResultRules shows one kept for a userid under
        // qq.example.
        assertNull(manager.getThirdPartOpenId());
        assertEquals(asked.toString(), manager.getLastLoginType());

        manager.logout();
        // The local sgid is cleared at once, and getUserInfo then has nothing stored; the server's
        // invalidation is waited for after that.
        assertEquals("", PreferenceUtil.getSgid(app));
        info = new Recorder();
        manager.getUserInfo(info);
        assertEquals(Arrays.asList(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT), info.fails);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.isSgidValid(sgid);
            }
        });
        return result;
    }

    @Test
    public void baidu() throws Exception {
        JSONObject r = run(manager(entity(), ProviderType.BAIDU), "baidu", null, "", null);
        assertTrue(r.getString("userid").endsWith("@baidu.passport.example"));
        assertEquals("1", r.getString("gender"));
        assertEquals(ProviderType.BAIDU, BaiduLoginManager.getProviderType());
    }

    @Test
    public void renren() throws Exception {
        JSONObject r = run(manager(entity(), ProviderType.RENREN), "renren", null, "", null);
        assertTrue(r.getString("userid").endsWith("@renren.passport.example"));
    }

    @Test
    public void xiaomi() throws Exception {
        UserEntity ue = entity();
        ue.setMiMobileAppId("mi-app");
        ue.setMiMobileSecret("mi-secret");
        ue.setMiRedirectUrl("https://host.example/mi");
        // The redirect URL is sent percent-encoded in redirect_uri.
        run(manager(ue, ProviderType.MI), "xiaomi", "mi-app", "&redirect_uri=https%3A%2F%2Fhost.example%2Fmi", null);
    }

    @Test
    public void facebook() throws Exception {
        UserEntity ue = entity();
        ue.setFbMobileAppId("fb-app");
        run(manager(ue, ProviderType.FACEBOOK), "facebook", "fb-app", "&scope=public_profile", null);
    }

    /**
     * First checks that the factory throws IllegalArgumentException while no redirect URL is set,
     * then sets one; the two Meizu tests then differ only in response_type, token or code.
     */
    private UserEntity meizu() {
        UserEntity ue = entity();
        ue.setMeizuClientID("mz-app");
        ue.setMeizuScope("uc_basic_info");
        try {
            manager(ue, ProviderType.MEIZU_IMPLICIT);
            fail("a Meizu manager needs a redirect url");
        } catch (IllegalArgumentException expected) {
        }
        ue.setMeizuRedirectUrl("https://host.example/mz");
        return ue;
    }

    @Test
    public void meizuImplicit() throws Exception {
        run(manager(meizu(), ProviderType.MEIZU_IMPLICIT), "meizu", "mz-app",
                "&redirect_uri=https%3A%2F%2Fhost.example%2Fmz&scope=uc_basic_info&response_type=token", null);
    }

    @Test
    public void meizuAuthCode() throws Exception {
        run(manager(meizu(), ProviderType.MEIZU_AUTHCODE), "meizu", "mz-app",
                "&redirect_uri=https%3A%2F%2Fhost.example%2Fmz&scope=uc_basic_info&response_type=code", null);
    }

    @Test
    public void alipay() throws Exception {
        UserEntity ue = entity();
        ue.setAlipayAppID("ali-app");
        ue.setAlipayPid("2088");
        run(manager(ue, ProviderType.ALIPAY), "alipay", "ali-app", "&pid=2088", null);
    }

    @Test
    public void sogouWeb() throws Exception {
        server.addAccount("web8user", "pw8");
        // Unlike the other providers, the Sogou web login needs an account on the server and posts
        // its credentials as the form.
        JSONObject r = run(manager(entity(), ProviderType.SOGOUWEB), "sogou", null, "",
                "username=web8user&password=pw8");
        assertEquals("web8user@passport.example", r.getString("userid"));
    }

    @Test
    public void sogouUnion() throws Exception {
        JSONObject r = run(manager(entity(), ProviderType.SOGOUNION), "union", null, "", null);
        assertTrue(r.getString("userid").endsWith("@union.passport.example"));
    }

    /**
     * The result URL: split then decoded, so an encoded "?", "&" or "=" stays in its value;
     * Baidu's gender inverted (others kept), avatar keys renamed, a QQ userid's openid kept, pages
     * without sgid ignored, and one callback only.
     */
    @Test
    public void webResultRules() throws Exception {
        String page = server.getBaseUrl() + "connect/login/result?sgid=s8&userid=u8%40qq.example"
                + "&uniqname=%E5%BC%A0%E4%B8%89&gender=1&avatarLarge=http%3A%2F%2Fh%2Fl.png%3Fw%3D1%26h%3D2"
                + "&avatarMiddle=http%3A%2F%2Fh%2Fm.png&avatarSmall=http%3A%2F%2Fh%2Fs.png";
        Recorder l = new Recorder();
        ILoginManager baidu = manager(entity(), ProviderType.BAIDU);
        WebViewLoginActivity screen = open(baidu, l, false);
        // A page without sgid is not intercepted and reports nothing.
        assertFalse(navigate(screen, server.getBaseUrl() + "connect/login?provider=baidu&step=2"));
        assertTrue(l.ok.isEmpty());
        assertTrue(navigate(screen, page));
        // Once the result is handled, the page starting again or being navigated to again must not
        // call back a second time.
        client(screen).onPageStarted(web(screen), page, null);
        assertFalse(navigate(screen, page));
        assertEquals(1, l.ok.size());

        JSONObject r = l.ok.get(0);
        assertEquals("s8", r.getString("sgid"));
        assertEquals("张三", r.getString("uniqname"));
        // Baidu's gender 1 comes back as 0, and the stored info keeps the converted value.
        assertEquals("0", r.getString("gender"));
        assertEquals("http://h/l.png?w=1&h=2", r.getString("large_avatar"));
        assertEquals("http://h/m.png", r.getString("mid_avatar"));
        assertEquals("http://h/s.png", r.getString("tiny_avatar"));
        assertFalse(r.has("avatarLarge") || r.has("avatarMiddle") || r.has("avatarSmall"));
        // The userid's part before "@", u8, is kept as the openid.
        assertEquals("u8", baidu.getThirdPartOpenId());
        JSONObject stored = new JSONObject(PreferenceUtil.getUserinfo(app));
        assertEquals("http://h/s.png", stored.getString("tiny_avatar"));
        assertEquals("0", stored.getString("gender"));

        l = new Recorder();
        screen = open(manager(entity(), ProviderType.RENREN), l, false);
        // Renren keeps gender 2, while the Baidu manager turns 2 into 1; the reused Recorder puts
        // Baidu's result at index 1.
        assertTrue(navigate(screen, page.replace("gender=1", "gender=2")));
        assertEquals("2", l.ok.get(0).getString("gender"));
        screen = open(baidu, l, false);
        assertTrue(navigate(screen, page.replace("gender=1", "gender=2")));
        assertEquals("1", l.ok.get(1).getString("gender"));
    }
}

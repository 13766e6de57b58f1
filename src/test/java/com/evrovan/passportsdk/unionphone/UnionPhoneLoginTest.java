/*
 * Drives the one-tap phone-number login and bind flows end to end under Robolectric. Each test
 * sets the simulated SIM's operator code and line number through the TelephonyManager shadow,
 * builds a UnionPhoneLoginManager from the factory, and starts login or bind from a fresh host
 * activity. Screens walks the chain the SDK starts: the relay activity, then the phone screen the
 * relay launches. The phone screen's result is handed back to the relay through receiveResult.
 * Answer collects what reaches the host's listener, and the server's sessions, accounts and
 * reports are checked afterwards, with the per-test tag separating this test's reports from all
 * the others.
 */
package com.evrovan.passportsdk.unionphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.UnionPhoneLoginManager;
import com.evrovan.passportsdk.activity.UnionPhoneAssistActivity;
import com.evrovan.passportsdk.activity.UnionPhoneLoginActivity;
import com.evrovan.passportsdk.activity.WebViewLoginActivity;
import com.evrovan.passportsdk.entity.UnionPhoneEntity;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.permission.RequestActivity;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.testutil.SdkTestBase;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * J15 / J28 / J42b: one-tap login and bind with the SIM's number through the carrier SDK stand-ins,
 * UnionPhoneAssistActivity and UnionPhoneLoginActivity, against the passport stand-in.
 */
public class UnionPhoneLoginTest extends SdkTestBase {

    /**
     * Operator codes given to the SIM shadow, named by carrier; refusedBeforeAnyScreen uses a code
     * outside these three to get the not-supported error.
     */
    private static final String CMCC = "46000";
    private static final String UNICOM = "46001";
    private static final String TELECOM = "46003";
    /**
     * Static so the counter keeps rising across test instances; the tag stays distinct even when
     * nanoTime's last five digits repeat.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in device() before each test and appended to every carrier app id in user(), so
     * reports() can keep only reports whose appid ends with it.
     */
    private String tag;

    /** What reached the host's listener. */
    private static class Answer implements IResponseUIListener {
        /**
         * Callbacks are appended in arrival order; data() and code() read only the first entry,
         * and tests that check for exactly one callback compare the sizes of both lists.
         */
        final List<JSONObject> ok = new ArrayList<JSONObject>();
        final List<Integer> fails = new ArrayList<Integer>();

        public void onSuccess(JSONObject result) {
            ok.add(result);
        }

        public void onFail(int code, String msg) {
            fails.add(code);
        }

        /**
         * Returns as soon as waitFor sees at least one callback of either kind, so a later second
         * callback is not waited for.
         */
        Answer await() throws Exception {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return ok.size() + fails.size() > 0;
                }
            });
            return this;
        }

        /**
         * Fails unless exactly one success was recorded, putting the failure codes in the message;
         * for example, a login that failed with code 80002 reads "failed with [80002]".
         */
        JSONObject data() throws Exception {
            await();
            assertEquals("failed with " + fails, 1, ok.size());
            return ok.get(0);
        }

        /**
         * Asserts that no success arrived and returns the first failure code; fails cannot be
         * empty here, because await only returns once one list has an entry and ok is asserted
         * empty.
         */
        int code() throws Exception {
            await();
            assertEquals(0, ok.size());
            return fails.get(0);
        }
    }

    /**
     * Runs before each test and grants READ_PHONE_STATE, sets line +8613812345678 and sets the
     * CMCC operator as the default. Tests change these with line() and sim(). The phone screen
     * masks this number as 138****5678, and the login answers with 13812345678, without the +86
     * prefix.
     */
    @Before
    public void device() {
        tag = "u" + SEQ.incrementAndGet() + "_" + System.nanoTime() % 100000;
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setLine1Number("+8613812345678");
        sim(CMCC);
    }

    private void line(String number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
    }

    private void sim(String operator) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
    }

    /**
     * Gives one entity credentials for all three carriers, prefixed cm_, ct_ or cu_ and ending in
     * the tag; the reporting test reads the appid's first three characters to tell carriers apart.
     * With loginStyle 0 a screen is opened; with loginStyle 1, after the pre-fetch, the login
     * starts no activity.
     */
    private UserEntity user(int loginStyle) {
        UnionPhoneEntity carriers = new UnionPhoneEntity();
        carriers.setCmccAppId("cm_" + tag);
        carriers.setCmccAppKey("cmkey");
        carriers.setTelecomAppId("ct_" + tag);
        carriers.setTelecomAppSecret("ctsecret");
        carriers.setUnicomPublicKey("cu_" + tag);
        carriers.setUnicomPrivateKey("cupriv");
        carriers.setLoginStyle(loginStyle);
        UserEntity ue = new UserEntity();
        ue.setClientId("1120");
        ue.setClientSecret("secret1120");
        ue.setExtraEntity(carriers);
        return ue;
    }

    /**
     * The cast lets tests call bindMobile and toThirdLogin, which are specific to this manager.
     */
    private UnionPhoneLoginManager manager(UserEntity ue) {
        return (UnionPhoneLoginManager) LoginManagerFactory.getInstance(app).createLoginManager(app, ue, ProviderType.UNIONPHONE);
    }

    /**
     * A fresh activity for each call, so its next started activity is the one this login started.
     */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The relay screen and the phone screen the host's login opened. */
    private static class Screens {
        UnionPhoneAssistActivity assist;
        Intent toPhone;
        UnionPhoneLoginActivity phone;

        /** Hands the phone screen's result back to the relay, as the system does on finish. */
        void deliver() {
            assertTrue(phone.isFinishing());
            // The relay receives the phone screen's result code and intent only through this call;
            // the assertion after it checks that the relay closes once it has them.
            shadowOf(assist).receiveResult(toPhone, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
            assertTrue(assist.isFinishing());
        }

        /**
         * Clicks the button, waits until the phone screen finishes because the token and passport
         * calls may complete later, then delivers the result; callers read the outcome from their
         * Answer.
         */
        void tapLogin() throws Exception {
            view(phone, "passport_activity_union_phone_login_button").performClick();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return phone.isFinishing();
                }
            });
            deliver();
        }

        String text(String id) {
            return ((TextView) view(phone, id)).getText().toString();
        }

        /** Taps the link that starts at the text and returns the page the screen loaded. */
        String follow(String id, String link) {
            Spanned text = (Spanned) ((TextView) view(phone, id)).getText();
            // Only the link text's first character is probed; the last ClickableSpan returned
            // there is the one clicked.
            int at = text.toString().indexOf(link);
            ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
            spans[spans.length - 1].onClick(view(phone, id));
            WebView web = (WebView) view(phone, "passport_activity_webview");
            String url = shadowOf(web).getLastLoadedUrl();
            // Back from the loaded page must return to the phone screen and not close it, so one
            // screen can follow several links.
            phone.onBackPressed();
            assertFalse(phone.isFinishing());
            return url;
        }
    }

    private static android.view.View view(Activity a, String id) {
        // Ids are resolved from their resource names through ResourceUtil, the same way the
        // file-level view() lookups work elsewhere.
        return a.findViewById(ResourceUtil.getId(a, id));
    }

    private static Screens screens(Activity host) throws Exception {
        return screens(host, UnionPhoneLoginActivity.class);
    }

    /**
     * Waits until the host has started an activity, builds the relay from that intent, then takes
     * the phone screen the relay starts and builds it as the given class. The class parameter lets
     * bindMobile's host subclass be checked in place of UnionPhoneLoginActivity.
     */
    private static Screens screens(Activity host, Class<? extends UnionPhoneLoginActivity> phone) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(host).peekNextStartedActivity() != null;
            }
        });
        Screens s = new Screens();
        Intent toAssist = shadowOf(host).getNextStartedActivity();
        assertEquals(UnionPhoneAssistActivity.class.getName(), toAssist.getComponent().getClassName());
        s.assist = Robolectric.buildActivity(UnionPhoneAssistActivity.class, toAssist).setup().get();
        s.toPhone = shadowOf(s.assist).getNextStartedActivity();
        assertEquals(phone.getName(), s.toPhone.getComponent().getClassName());
        s.phone = Robolectric.buildActivity(phone, s.toPhone).setup().get();
        return s;
    }

    /** The login's answer is stored as the user's session. */
    private void assertStored(UnionPhoneLoginManager manager, JSONObject data) throws Exception {
        String sgid = data.getString("sgid");
        // A stored session means the server still accepts the sgid and the SDK's preferences hold
        // that same sgid and userid.
        assertTrue(server.isSgidValid(sgid));
        assertEquals(sgid, PreferenceUtil.getSgid(app));
        assertEquals(data.getString("userid"), LoginManagerFactory.getUserId(app));
        assertEquals("UNIONPHONE", manager.getLastLoginType());
        // getUserInfo answers from the stored info and must carry the mobile the login returned.
        Answer info = new Answer();
        manager.getUserInfo(info);
        assertEquals(data.getString("mobile"), info.data().getString("mobile"));
    }

    /**
     * Polls until at least count unionphone reports carry this test's tag in their appid. The list
     * is rebuilt on each poll so no report is counted twice, and every match must carry client id
     * 1120 from user().
     */
    private List<JSONObject> reports(final int count) throws Exception {
        final List<JSONObject> mine = new ArrayList<JSONObject>();
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                mine.clear();
                for (JSONObject r : server.getReports()) {
                    if (!"unionphone".equals(r.getString("type"))) {
                        continue;
                    }
                    JSONObject data = new JSONObject(r.getString("data"));
                    if (data.getString("appid").endsWith(tag)) {
                        assertEquals("1120", r.getString("client_id"));
                        mine.add(data);
                    }
                }
                return mine.size() >= count;
            }
        });
        return mine;
    }

    @Test
    public void loginShowsTheNumberThenLogsInForEachCarrier() throws Exception {
        UnionPhoneLoginManager manager = manager(user(0));
        // Each row gives the operator code, the carrier's tip text, the carrier agreement's link
        // text and that agreement's URL; one manager serves both rounds, and only the SIM operator
        // changes between them.
        String[][] carriers = {
                {CMCC, "中国移动提供认证服务", "《中国移动认证服务条款》", "https://wap.cmpassport.com/resources/html/contract.html"},
                {TELECOM, "中国电信提供认证服务", "《中国电信认证服务条款》", "https://e.189.cn/sdk/agreement/detail.do?hidetop=true"}};
        List<String> userids = new ArrayList<String>();
        for (String[] carrier : carriers) {
            sim(carrier[0]);
            Activity host = host();
            Answer answer = new Answer();
            manager.login(host, null, answer, false);
            Screens s = screens(host);
            assertEquals("138****5678", s.text("passport_activity_union_phone_text_phone"));
            assertEquals(carrier[1], s.text("passport_union_phone_tip"));
            assertEquals("本机号码登录", s.text("passport_activity_base_title_tv"));
            assertEquals("一键登录", s.text("passport_activity_union_phone_login_button"));
            // The carrier agreement sits in policy2; the user agreement and privacy links in
            // policy1 both end with the client id 1120.
            assertEquals(carrier[3], s.follow("passport_activity_login_policy2", carrier[2]));
            assertEquals("https://passport.example/static/agreement.html?client_id=1120",
                    s.follow("passport_activity_login_policy1", "《用户协议》"));
            assertEquals("http://policy.example/private.html?client_id=1120",
                    s.follow("passport_activity_login_policy1", "《隐私政策》"));
            s.tapLogin();
            assertStored(manager, answer.data());
            assertEquals("13812345678", answer.data().getString("mobile"));
            userids.add(answer.data().getString("userid"));
        }
        // the same line logs in to the one account holding its number
        assertEquals(userids.get(0), userids.get(1));
        assertEquals(userids.get(0), server.getAccountInfo("13812345678").getString("userid"));
    }

    @Test
    public void styleOneTakesTheTokenAtOnceAfterThePrePhoneScrip() throws Exception {
        // a number registered with the passport reaches its own account
        server.addAccount("13755550001", "pw1");
        line("+8613755550001");
        UserEntity ue = user(1);
        Activity host = host();
        Answer pre = new Answer();
        // The pre-fetch answers with the masked number; with login style 1, the login that follows
        // gets its result without starting any activity on the host.
        UnionPhoneLoginManager.getPrePhoneScrip(host, ue, pre);
        assertEquals("137****0001", pre.data().getString("securityphone"));

        UnionPhoneLoginManager manager = manager(ue);
        Answer answer = new Answer();
        manager.login(host, null, answer, true);
        JSONObject data = answer.data();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertStored(manager, data);
        assertEquals(server.getAccountInfo("13755550001").getString("userid"), data.getString("userid"));
    }

    /** A host's own phone screen, named by usrComponent. */
    public static class HostPhoneScreen extends UnionPhoneLoginActivity {
    }

    @Test
    public void bindMobilePutsTheNumberOnTheSignedInAccount() throws Exception {
        UnionPhoneLoginManager manager = manager(user(0));
        Answer login = new Answer();
        Activity host = host();
        manager.login(host, null, login, false);
        screens(host).tapLogin();
        JSONObject account = login.data();
        String sgid = account.getString("sgid");

        // The bind uses another carrier and another line than the login did, so the bound number
        // 13755550002 is distinct from the logged-in one.
        sim(TELECOM);
        line("+8613755550002");
        Answer bind = new Answer();
        // Passing HostPhoneScreen's name makes the relay start that subclass, which screens()
        // checks.
        manager.bindMobile(host, sgid, HostPhoneScreen.class.getName(), bind, true);
        Screens s = screens(host, HostPhoneScreen.class);
        assertEquals("绑定手机号", s.text("passport_activity_base_title_tv"));
        assertEquals("一键绑定", s.text("passport_activity_union_phone_login_button"));
        s.tapLogin();
        JSONObject data = bind.data();
        String mobile = data.getString("mobile");
        assertEquals("13755550002", mobile);
        // The new number now resolves to the logged-in account, the session's sgid is unchanged,
        // and the stored user info carries the new mobile.
        assertEquals(account.getString("userid"), server.getAccountInfo(mobile).getString("userid"));
        assertEquals(sgid, PreferenceUtil.getSgid(app));
        assertEquals(mobile, new JSONObject(PreferenceUtil.getUserinfo(app)).getString("mobile"));
    }

    @Test
    public void eachCarrierStepIsReportedWithItsChannel() throws Exception {
        UserEntity ue = user(0);
        Activity host = host();
        // The CMCC and TELECOM pre-fetches each report once. The UNICOM login is refused as not
        // supported yet still reports, which gives this test three reports.
        UnionPhoneLoginManager.getPrePhoneScrip(host, ue, new Answer());
        sim(TELECOM);
        UnionPhoneLoginManager.getPrePhoneScrip(host, ue, new Answer());
        sim(UNICOM);
        Answer rejected = new Answer();
        manager(ue).login(host, null, rejected, false);
        assertEquals(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NOT_SUPPORT, rejected.code());

        List<JSONObject> reports = reports(3);
        String seen = "";
        for (JSONObject r : reports) {
            // Each entry reads channel:result:appid prefix; for example, the CMCC pre-fetch is
            // expected as 2:1:cm_ and the refused UNICOM step as 22:0:cu_.
            seen += r.getString("channel") + ":" + r.getString("result") + ":" + r.getString("appid").substring(0, 3) + " ";
        }
        assertTrue(seen, seen.contains("2:1:cm_ "));
        assertTrue(seen, seen.contains("23:1:ct_ "));
        assertTrue(seen, seen.contains("22:0:cu_ "));
    }

    @Test
    public void switchingProviderHandsOverAndLogoutFollows() throws Exception {
        UnionPhoneLoginManager manager = manager(user(0));
        Activity host = host();
        Answer answer = new Answer();
        manager.login(host, null, answer, false);
        Screens s = screens(host);
        // Switching from the open phone screen starts the web login. The server answers the loaded
        // URL with 302, and its Location goes to the web view client as a navigation would.
        s.phone.toThirdLogin(ProviderType.BAIDU);
        Intent toWeb = shadowOf(s.phone).getNextStartedActivity();
        assertEquals(WebViewLoginActivity.class.getName(), toWeb.getComponent().getClassName());
        WebViewLoginActivity web = Robolectric.buildActivity(WebViewLoginActivity.class, toWeb).setup().get();
        WebView webView = (WebView) view(web, "login_webview");
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, c.getHeaderField("Location"));
        // The switched provider's result reaches the listener of the original phone login, with a
        // Baidu userid.
        final String sgid = answer.data().getString("sgid");
        assertTrue(answer.data().getString("userid").endsWith("@baidu.passport.example"));
        // Delivering the phone screen's result afterwards must not add a second callback.
        s.deliver();
        assertEquals(1, answer.ok.size() + answer.fails.size());

        // logout clears the local sgid; the server's invalidation of the old sgid is waited for.
        manager.logout();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !server.isSgidValid(sgid);
            }
        });
        assertEquals("", PreferenceUtil.getSgid(app));
    }

    @Test
    public void aSwitchTheUserCancelsIsReportedToItsCaller() throws Exception {
        UserEntity ue = user(0);
        Activity host = host();
        Answer switched = new Answer();
        manager(ue).toThirdLogin(host, ProviderType.BAIDU, ue, switched);
        WebViewLoginActivity web = Robolectric.buildActivity(WebViewLoginActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // Back on the web screen must report ERR_CODE_LOGIN_CANCEL once, and no success, to the
        // listener given to toThirdLogin.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(switched.ok.isEmpty());
        assertEquals("[" + PassportConstant.ERR_CODE_LOGIN_CANCEL + "]", switched.fails.toString());
    }

    @Test
    public void refusedBeforeAnyScreen() throws Exception {
        UnionPhoneLoginManager manager = manager(user(0));
        Activity host = host();
        Answer unknown = new Answer();
        // An operator code outside the three carriers is refused before any activity opens.
        sim("31026");
        manager.login(host, null, unknown, false);
        assertEquals(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NOT_SUPPORT, unknown.code());

        sim(CMCC);
        // With no active network the login fails with ERR_CODE_NO_NETWORK.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Answer offline = new Answer();
        manager.login(host, null, offline, false);
        assertEquals(PassportConstant.ERR_CODE_NO_NETWORK, offline.code());

        // With READ_PHONE_STATE denied, the SDK starts RequestActivity to ask for it; a denied
        // answer followed by cancelling the dialog ends in ERR_CODE_LOGIN_NOT_AUTH_APP.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Answer denied = new Answer();
        manager.login(host, null, denied, false);
        Intent ask = shadowOf(host).getNextStartedActivity();
        assertEquals(RequestActivity.class.getName(), ask.getComponent().getClassName());
        RequestActivity request = Robolectric.buildActivity(RequestActivity.class, ask).setup().get();
        request.onRequestPermissionsResult(2, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Denied for good: the SDK offers the settings page, and the user declines it too.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(PassportConstant.ERR_CODE_LOGIN_NOT_AUTH_APP, denied.code());
    }

    @Test
    public void screenEndsWithCancelOrCarrierFailure() throws Exception {
        UnionPhoneLoginManager manager = manager(user(0));
        Activity host = host();
        Answer cancelled = new Answer();
        manager.login(host, null, cancelled, false);
        Screens s = screens(host);
        // Back on the phone screen counts as the user cancelling authorization.
        s.phone.onBackPressed();
        s.deliver();
        assertEquals(PassportConstant.ERR_CODE_LOGIN_CANCEL_AUTH, cancelled.code());

        Answer changed = new Answer();
        manager.login(host, null, changed, false);
        s = screens(host);
        // Changing the SIM to TELECOM after the CMCC screen opened makes the tap fail with
        // ERR_CODE_UNIONPHONE_AUTH_FAIL.
        sim(TELECOM);
        s.tapLogin();
        assertEquals(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_FAIL, changed.code());

        // Telecom's access code lives 600 s; the SDK re-fetches it only after 605 s.
        Answer expired = new Answer();
        manager.login(host, null, expired, false);
        s = screens(host);
        // 602 s lies between the 600 s lifetime and the 605 s re-fetch threshold, so the expired
        // code is still used and the carrier rejects it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(602));
        s.tapLogin();
        // The carrier's own code comes through.
        assertEquals(80002, expired.code());
        // No session is left behind; a null or empty sgid both pass.
        assertEquals("", PreferenceUtil.getSgid(app) == null ? "" : PreferenceUtil.getSgid(app));
    }

    @Test
    public void telecomFetchesAFreshCodeWhenTheShownOneExpired() throws Exception {
        sim(TELECOM);
        UnionPhoneLoginManager manager = manager(user(0));
        Activity host = host();
        Answer answer = new Answer();
        manager.login(host, null, answer, false);
        Screens s = screens(host);
        // 606 s is past the 605 s threshold, so the tap re-fetches; the two reports with channel
        // 23 are the fetch made when the screen opened and the re-fetch.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(606));
        s.tapLogin();
        assertStored(manager, answer.data());
        List<JSONObject> fetches = reports(2);
        assertEquals("23", fetches.get(0).getString("channel"));
        assertEquals("23", fetches.get(1).getString("channel"));
    }
}

/*
 * End-to-end tests of SSO fast login against the local passport test server. otherAppSignedIn logs
 * an account in over HTTP and fakes a second package on the device, with that account's stored
 * user info and a bindable PassportService. fastLogin then makes the factory's SSO manager open
 * SSOActivity. Tests click tiles and buttons on that screen, or call obtainToken and obtainNewSgid
 * directly, and wait on the shared result and failure fields. answer() clears those fields and
 * returns a listener that sets one of them, and awaitAnswer polls until either is set, so answer()
 * must be called before the operation being waited for.
 */
package com.evrovan.passportsdk.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.SSOManager;
import com.evrovan.passportsdk.account.RegisterTest;
import com.evrovan.passportsdk.activity.RegistActivity;
import com.evrovan.passportsdk.activity.SSOActivity;
import com.evrovan.passportsdk.codec.EncryptTool;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.prefs.UserInfoPreferences;
import com.evrovan.passportsdk.provider.ProviderTestBase;
import com.evrovan.passportsdk.service.PassportService;
import com.evrovan.passportsdk.service.PassportUploadService;
import com.evrovan.passportsdk.util.EnOrDecryped;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.passportsdk.view.PassportDynasticUserView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * J23: SSO fast login with an account signed in in another app of the family (factory ->
 * SSOManager -> the other app's PassportService and pp_userinfo -> SSOActivity -> checkapp and
 * swapsgid on the passport server).
 */
public class SsoFastLoginTest extends ProviderTestBase {

    /**
     * Package name of the fake second app; its data directory is created beside this app's.
     */
    private static final String OTHER = "com.evrovan.other";

    /**
     * volatile so that values written by listener callbacks are seen by the polling inside
     * waitFor.
     */
    private volatile JSONObject result;
    private volatile Integer failure;

    @Test
    public void pickedAccountOfOtherAppGivesNewSgid() throws Exception {
        // The client is registered with the same secret the SDK signs with, so checkapp's sign is
        // accepted.
        server.addClient(CLIENT_ID, CLIENT_SECRET);
        JSONObject other = otherAppSignedIn("t10_sso_pick");
        SSOActivity screen = fastLoginScreen();

        PassportDynasticUserView tile = onlyTile(screen);
        // The single tile must show the other app's uniqname.
        assertEquals(other.getString("uniqname"), ((TextView) view(tile, "passport_view_logined_user_name")).getText().toString());
        final ImageView avatar = (ImageView) view(tile, "passport_view_logined_user_icon_icon");
        // Waits until the avatar has been loaded into the image view as a BitmapDrawable.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return avatar.getDrawable() instanceof BitmapDrawable;
            }
        });

        // Clicking the tile's front image starts the swap; the new sgid must differ from the other
        // app's, be valid on the server, and the screen must finish.
        tile.getFrontIv().performClick();
        awaitAnswer();
        String sgid = result.getString("sgid");
        assertNotEquals(other.getString("sgid"), sgid);
        assertTrue(server.isSgidValid(sgid));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noSignedInAppGivesNoContent() throws Exception {
        // No other app is set up, so the listener gets ERR_CODE_USERINFO_NO_CONTENT and no
        // activity is started.
        fastLogin();
        awaitAnswer();
        assertEquals(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, (int) failure);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void backCancels() throws Exception {
        otherAppSignedIn("t10_sso_back");
        SSOActivity screen = fastLoginScreen();
        // The cancel is asserted straight after onBackPressed without awaitAnswer, so the failure
        // must be delivered during the call.
        screen.onBackPressed();
        assertEquals(PassportConstant.ERR_CODE_LOGIN_CANCEL, (int) failure);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otherButtonsOpenTheirLogins() throws Exception {
        otherAppSignedIn("t10_sso_buttons");
        SSOActivity screen = fastLoginScreen();
        // assertOpens accepts either a class-name suffix or a package name; the WeChat button
        // below is matched by package.
        assertOpens(screen, "passport_activity_sso_login_ll1_qq", "WebViewLoginActivity");
        assertOpens(screen, "passport_activity_sso_login_ll1_sogou", "LoginActivity");
        assertOpens(screen, "passport_activity_sso_login_ll2_sina", "WebViewLoginActivity");
        assertOpens(screen, "passport_activity_sso_regist", "RegistActivity");
        // WeChat is installed and a WeChat mobile app id is set on the factory's user entity
        // before its button is pressed, and it must then open an activity in the WeChat package.
        install("com.tencent.mm");
        LoginManagerFactory.userEntity.setWeChatMobileAppId("wx0010");
        assertOpens(screen, "passport_activity_sso_login_ll1_wx", "com.tencent.mm");
    }

    /** Register from the screen: the new account is this app's, and the listener gets its whole session. */
    @Test
    public void registerFromTheScreenHandsTheListenerTheSession() throws Exception {
        otherAppSignedIn("t10_sso_regist");
        SSOActivity screen = fastLoginScreen();
        // The register button starts RegistActivity; the test runs that activity itself and feeds
        // its result code and intent back to the screen through receiveResult.
        view(screen.getWindow().getDecorView(), "passport_activity_sso_regist").performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, started).setup().get();
        RegisterTest.register(regist, "13766660001");
        shadowOf(screen).receiveResult(started, shadowOf(regist).getResultCode(), shadowOf(regist).getResultIntent());
        awaitAnswer();
        // The userid is the phone number under the test server's domain, and the sgid must equal
        // the one now stored for this app.
        assertEquals("13766660001@passport.example", result.getString("userid"));
        assertEquals(PreferenceUtil.getSgid(app()), result.getString("sgid"));
        assertTrue(server.isSgidValid(result.getString("sgid")));
        assertTrue(result.has("passport_id"));
        assertTrue(screen.isFinishing());
    }

    /** checkapp's sign is made with the client secret: one the server does not hold is refused. */
    @Test
    public void signWithForeignSecretIsRefused() throws Exception {
        // The server holds a different secret for CLIENT_ID than the one the client signs with, so
        // the swap ends with ERR_CODE_SIGN_ERROR.
        server.addClient(CLIENT_ID, "another-secret");
        otherAppSignedIn("t10_sso_sign");
        SSOActivity screen = fastLoginScreen();
        onlyTile(screen).getFrontIv().performClick();
        awaitAnswer();
        assertEquals(PassportConstant.ERR_CODE_SIGN_ERROR, (int) failure);
        assertTrue(screen.isFinishing());
    }

    /** checkapp's sign carries this app's package and the MD5 of its signing certificate. */
    @Test
    public void signCarriesPackageAndAppSignature() throws Exception {
        final String[] sent = new String[1];
        // A recorder on a free local port keeps the checkapp form body and answers every path with
        // the same fixed JSON, so obtainToken completes and awaitAnswer returns.
        HttpServer recorder = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recorder.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                if (ex.getRequestURI().getPath().endsWith("checkapp")) {
                    sent[0] = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                }
                byte[] body = "{\"status\":\"100017\",\"statusText\":\"sign\",\"data\":{}}".getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
            }
        });
        recorder.start();
        // Four fixed bytes become this app's signing certificate, so the expected MD5 can be
        // computed from the same bytes.
        byte[] cert = {0x30, 0x0a, 0x0b, 0x0c};
        try {
            shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).signatures =
                    new Signature[] {new Signature(cert)};
            // The system property is pointed at the recorder's address before obtainToken is
            // called.
            System.setProperty("passport.base.url", "http://127.0.0.1:" + recorder.getAddress().getPort() + "/");
            ssoManager(entity()).obtainToken(answer());
            awaitAnswer();
        } finally {
            // Stopped in finally, so the server is shut down even when the wait fails.
            recorder.stop(0);
        }
        Map<String, String> params = new HashMap<String, String>();
        // Splits the form body on & and each pair only at its first =, URL-decoding the values;
        // keys are used as sent.
        for (String pair : sent[0].split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        // Signum 1 keeps the digest non-negative, and %032x pads it to 32 hex digits; without
        // padding, a digest starting with a zero byte would give fewer digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(cert)));
        // The decrypted sign must be the client id, package name, certificate MD5 and the ct
        // parameter, joined with |.
        assertEquals(CLIENT_ID + "|" + app().getPackageName() + "|" + md5 + "|" + params.get("ct"),
                EnOrDecryped.decryptSSO(params.get("sign"), CLIENT_SECRET));
    }

    /** A voucher swaps one sgid once, for the client it was given to; an expired sgid swaps nothing. */
    @Test
    public void foreignOrUsedVoucherAndExpiredSgidAreRefused() throws Exception {
        server.addClient(CLIENT_ID, CLIENT_SECRET);
        // Client 2002 is registered with its own secret, so the refusal below concerns the voucher
        // issued to CLIENT_ID.
        server.addClient("2002", "secret-2002");
        String sgid = otherAppSignedIn("t10_sso_voucher").getString("sgid");
        // The voucher has two parts split on |; the first decrypts with the client secret to the
        // token, and the second goes with that token into obtainNewSgid.
        String[] voucher = voucher(ssoManager(entity()));
        String token = EnOrDecryped.decryptSSO(voucher[0], CLIENT_SECRET);

        UserEntity foreign = new UserEntity();
        foreign.setClientId("2002");
        foreign.setClientSecret("secret-2002");
        // The same sgid, token and voucher part used under client 2002 must give
        // ERR_CODE_SIGN_ERROR.
        ssoManager(foreign).obtainNewSgid(sgid, token, voucher[1], answer());
        assertEquals(PassportConstant.ERR_CODE_SIGN_ERROR, (int) awaitAnswer().failure);

        SSOManager own = ssoManager(entity());
        own.obtainNewSgid(sgid, token, voucher[1], answer());
        // newsgid arrives encrypted with the token; once decrypted it must be valid on the server.
        assertTrue(server.isSgidValid(EnOrDecryped.decryptSSO(awaitAnswer().result.getString("newsgid"), token)));
        // Reusing the voucher that was just spent must give ERR_CODE_SIGN_ERROR.
        own.obtainNewSgid(sgid, token, voucher[1], answer());
        assertEquals(PassportConstant.ERR_CODE_SIGN_ERROR, (int) awaitAnswer().failure);

        // A fresh voucher, so only the sgid is wrong in the last call.
        voucher = voucher(own);
        token = EnOrDecryped.decryptSSO(voucher[0], CLIENT_SECRET);
        own.obtainNewSgid("expired-sgid", token, voucher[1], answer());
        assertEquals(PassportConstant.ERR_CODE_LOGIN_TOKEN_INVALIDATE, (int) awaitAnswer().failure);
    }

    /** The SSO manager for the entity (the manager is one per process until destroyed). */
    private static SSOManager ssoManager(UserEntity ue) {
        // getInstance with the entity's id and secret followed by destroy() drops the kept
        // manager, so createSSOManager builds one for ue.
        SSOManager.getInstance(app(), ue.getClientId(), ue.getClientSecret()).destroy();
        return LoginManagerFactory.getInstance(app()).createSSOManager(app(), ue, LoginManagerFactory.ProviderType.SSO);
    }

    private String[] voucher(SSOManager manager) throws Exception {
        manager.obtainToken(answer());
        // The regex escapes | so the split is on the literal character.
        return awaitAnswer().result.getString("voucher").split("\\|");
    }

    private IResponseUIListener answer() {
        // Both fields are cleared first, so awaitAnswer cannot return on a previous answer.
        result = null;
        failure = null;
        return new IResponseUIListener() {
            public void onSuccess(JSONObject obj) {
                result = obj;
            }

            public void onFail(int errCode, String errMsg) {
                failure = errCode;
            }
        };
    }

    private SsoFastLoginTest awaitAnswer() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return result != null || failure != null;
            }
        });
        // Returns this so callers can read result or failure in one expression.
        return this;
    }

    /** The host's part: factory, SSO manager, fastLogin. */
    private void fastLogin() {
        LoginManagerFactory.getInstance(app()).createSSOManager(app(), entity(), LoginManagerFactory.ProviderType.SSO)
                .fastLogin(answer());
    }

    private SSOActivity fastLoginScreen() throws Exception {
        fastLogin();
        // peekNextStartedActivity waits without consuming the intent; getNextStartedActivity below
        // then takes it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app()).peekNextStartedActivity() != null;
            }
        });
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(SSOActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SSOActivity.class, started).setup().get();
    }

    private static PassportDynasticUserView onlyTile(SSOActivity screen) {
        LinearLayout tiles = (LinearLayout) view(screen.getWindow().getDecorView(), "passport_activity_sso_dynastic_user");
        // Exactly one tile, since only one other app is signed in.
        assertEquals(1, tiles.getChildCount());
        return (PassportDynasticUserView) tiles.getChildAt(0);
    }

    private static void assertOpens(SSOActivity screen, String button, String opened) {
        view(screen.getWindow().getDecorView(), button).performClick();
        // Idling the main looper runs anything the click posted before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(screen).getNextStartedActivity();
        ComponentName got = started.getComponent();
        assertTrue(button + " opened " + got, got.getClassName().endsWith("." + opened) || got.getPackageName().equals(opened));
    }

    private static View view(View root, String name) {
        // Resolves the view by its resource id name in this app's package.
        return root.findViewById(root.getResources().getIdentifier(name, "id", app().getPackageName()));
    }

    /**
     * Another package with the SDK on the device, signed in (a login on the passport server): its
     * PassportService and PassportUploadService, its pp_userinfo (encrypted) and pp_passport user info.
     */
    private static JSONObject otherAppSignedIn(String account) throws Exception {
        // Logs the account in over HTTP; the data object supplies the sgid, userid, uniqname and
        // large_avatar stored below.
        server.addAccount(account, "pw10");
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "wap/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("username=" + account + "&password=pw10").getBytes("UTF-8"));
        JSONObject data = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next())
                .getJSONObject("data");

        PackageInfo info = new PackageInfo();
        info.packageName = OTHER;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = OTHER;
        // The other app's data directory is made under the same parent as this app's.
        File dataDir = new File(app().getDataDir().getParentFile(), OTHER);
        dataDir.mkdirs();
        info.applicationInfo.dataDir = dataDir.getPath();
        ServiceInfo service = new ServiceInfo();
        service.name = PassportService.class.getName();
        service.packageName = OTHER;
        // PassportService is the package's declared service; the upload service is added
        // separately, with an intent filter for ACTION_FLAG.
        info.services = new ServiceInfo[] {service};
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName upload = new ComponentName(OTHER, PassportUploadService.class.getName());
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(upload);
        shadowOf(app().getPackageManager()).addIntentFilterForService(upload,
                new IntentFilter(PassportUploadService.ACTION_FLAG));

        Context otherApp = app().createPackageContext(OTHER, 0);
        // The prefs file is named from the other package plus FILE_NAME, and each value is
        // encrypted with EncryptTool.encryptAES; the info time is the current time.
        SharedPreferences.Editor prefs = otherApp.getSharedPreferences(OTHER + "." + UserInfoPreferences.FILE_NAME, 0).edit();
        prefs.putString(UserInfoPreferences.PARAM_SGID, EncryptTool.encryptAES(data.getString("sgid")));
        prefs.putString(UserInfoPreferences.PARAM_USERID, EncryptTool.encryptAES(data.getString("userid")));
        prefs.putString(UserInfoPreferences.PARAM_UNIQNAME, EncryptTool.encryptAES(data.getString("uniqname")));
        prefs.putString(UserInfoPreferences.PARAM_AVATAURL, EncryptTool.encryptAES(data.getString("large_avatar")));
        prefs.putString(UserInfoPreferences.PARAM_ACCOUNTTYPE, EncryptTool.encryptAES("sogou"));
        prefs.putString(UserInfoPreferences.PARAM_INFOTIME, EncryptTool.encryptAES("" + System.currentTimeMillis()));
        // commit() writes synchronously, so the values are stored before the SSO manager looks for
        // them.
        prefs.commit();
        PreferenceUtil.setUserinfo(otherApp, data.toString());
        // Binding to the other app's PassportService returns the binder of an OtherAppService
        // running on the other app's context.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(OTHER, PassportService.class.getName()), new OtherAppService(otherApp).onBind(null));
        return data;
    }

    /** The other app's PassportService, running on that app's context. */
    private static class OtherAppService extends PassportService {
        /**
         * Constructed directly rather than by the framework, so the base context is attached first
         * and onCreate is then called by hand on top of it.
         */
        OtherAppService(Context base) {
            attachBaseContext(base);
            onCreate();
        }
    }
}

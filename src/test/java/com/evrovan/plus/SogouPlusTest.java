/*
 * Robolectric tests that drive SogouPlus through its static API and check what reaches the plus
 * endpoints of the shared server stub. The API covered is start-up from manifest metadata,
 * sessions and screens, events, exceptions, log lines, ids, the HTTP and DNS helpers, WebView
 * commands and disabling. Before each test, resetPlus clears SogouPlus's static fields by
 * reflection, much as a fresh process would find them, and stores in mark how many plus requests
 * the server has already seen. requests() and uploaded() then count only this test's traffic. A
 * test picks its report strategy through metadata before onCreate, and restart() followed by a new
 * mark stands for a second app launch.
 */
package com.evrovan.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.RegistManager;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.plus.core.DeviceIds;
import com.evrovan.plus.core.EventUploader;
import com.evrovan.plus.core.HttpClient;
import com.evrovan.plus.core.SessionRecorder;
import com.evrovan.plus.dns.DnsResolver;
import com.evrovan.plus.model.InvalidFormatException;
import com.evrovan.plus.model.Response;
import com.evrovan.plus.util.TaskExecutor;
import com.evrovan.testutil.SdkTestBase;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J35-J42: SogouPlus records sessions, screens, events, exceptions and logs and sends them to plus/upload. */
public class SogouPlusTest extends SdkTestBase {

    /**
     * The Robolectric application; its package metadata is what onCreate reads the app id, channel
     * and strategy from.
     */
    private Application app;
    /**
     * Index into server.getPlusRequests() where the current test, or the current simulated launch,
     * begins.
     */
    private int mark;

    @Before
    public void resetPlus() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs the cleanup at start too, so state left by any earlier test in this sandbox is
        // cleared as well.
        leavePlus();
        mark = server.getPlusRequests().size();
    }

    /** SogouPlus is left as a fresh process finds it, for the next test of this sandbox too. */
    @After
    public void leavePlus() throws Exception {
        // After restart, the two switches go back to true, because j37 turns exception collection
        // off with enableCollectException(false) and j42 calls disablePlus.
        restart();
        setStatic(SdkSwitch.class, "enabled", true);
        setStatic(SogouPlus.class, "collectException", true);
    }

    /** A new process: SogouPlus's memory goes, its prefs and record file stay. */
    private void restart() throws Exception {
        // Drains first so tasks queued by the previous launch run against the old state, not
        // against fields half cleared.
        drain();
        // Only these in-memory fields are nulled; preferences and files are left alone, which is
        // how j35 and j39 see records and ids survive a restart.
        for (String f : new String[] {"appId", "channel", "userId", "sgId", "sessionTimeout", "sessionRecorder",
                "eventUploader", "httpClient"}) {
            setStatic(SogouPlus.class, f, null);
        }
        // The strategy goes back to NOT_SET, not null.
        setStatic(SogouPlus.class, "reportStrategy", SogouPlus.ReportStrategy.NOT_SET);
        setStatic(SogouPlus.class, "initialized", false);
        setStatic(SogouPlus.class, "lifecycleCallbacksRegistered", false);
        setStatic(SessionRecorder.class, "instance", null);
        setStatic(EventUploader.class, "instance", null);
        setStatic(HttpClient.class, "instance", null);
        // The udid and token are forgotten in memory only; j39 expects them back after restart
        // with no new udid request.
        setStatic(DeviceIds.class, "udId", null);
        setStatic(DeviceIds.class, "token", null);
        // j40 turns HTTP DNS on, so it is switched off for whatever runs next.
        DnsResolver.setEnabled(false);
    }

    /**
     * Writes a static field by name, private ones included; a wrong name throws
     * NoSuchFieldException and fails the test.
     */
    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Waits until the SDK's worker has run everything submitted so far. */
    private static void drain() throws Exception {
        // A latch task submitted behind everything else works as a barrier, given that the worker
        // runs tasks in the order submitted.
        final CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.submit(new TaskExecutor.Task() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // Fails the test if the worker does not reach the latch task within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    /**
     * Returns the metaData Bundle held in the package info Robolectric keeps, so puts and removes
     * here change what the SDK reads from then on.
     */
    private Bundle meta() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    /** This test's requests to plus/SUB. */
    private List<JSONObject> requests(String sub) throws Exception {
        // Drains before reading so work already queued on the worker has run first.
        drain();
        List<JSONObject> all = server.getPlusRequests();
        List<JSONObject> out = new ArrayList<JSONObject>();
        // subList(mark, size) drops earlier tests' and earlier launches' requests; "path" holds
        // the part after plus/, such as "upload", "udid" or "dns".
        for (JSONObject r : all.subList(mark, all.size())) {
            if (sub.equals(r.getString("path"))) {
                out.add(r);
            }
        }
        return out;
    }

    /** Records uploaded by this test, in order. */
    private List<JSONObject> uploaded() throws Exception {
        // Flattens the records arrays of every upload body of this test, keeping request order and
        // record order within each body.
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject r : requests("upload")) {
            JSONArray records = new JSONObject(r.getString("body")).getJSONArray("records");
            for (int i = 0; i < records.length(); i++) {
                out.add(records.getJSONObject(i));
            }
        }
        return out;
    }

    private List<String> types() throws Exception {
        List<String> out = new ArrayList<String>();
        for (JSONObject r : uploaded()) {
            // An event record with eventId buy(1) becomes "event:buy(1)"; a record without
            // eventId, such as session_start, is just its type.
            out.add(r.getString("type") + (r.has("eventId") ? ":" + r.getString("eventId") : ""));
        }
        return out;
    }

    /**
     * Tests call this before onCreate, since the strategy is read from metadata.
     */
    private void strategy(String name) {
        meta().putString("SOGOUPLUS_REPORT_STRATEGY", name);
    }

    @Test
    public void j35SessionsAndScreensReachServerAtAppStart() throws Exception {
        SogouPlus.setSessionTimeout(600); // the first screen of a test JVM may take long to build
        SogouPlus.onCreate(app);
        assertTrue(SogouPlus.hasInitialized());
        // "1120" and "example" are the app id and channel from the test manifest's metadata.
        assertEquals("1120", SogouPlus.getAppId());
        assertEquals("example", SogouPlus.getChannel());
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause();
        SogouPlus.onResume(screen.get()); // callbacks are registered: manual calls are not counted twice
        SogouPlus.onPause(screen.get());
        // No strategy was put by this test, so this is what the default metadata yields.
        assertEquals(SogouPlus.ReportStrategy.APP_START, SogouPlus.getReportStrategy(app));
        // APP_START: the first start sends what it has, later records wait for the next start
        assertEquals("[session_start]", types().toString());

        // Second launch: mark moves past the first launch's requests, so only what this start
        // sends is counted.
        restart();
        mark = server.getPlusRequests().size();
        SogouPlus.onCreate(app);
        List<JSONObject> records = uploaded();
        // The screen records held back in the first launch are sent by this start, and no second
        // session_start appears among them.
        assertEquals("[page_start, page_end]", types().toString());
        assertEquals(Activity.class.getName(), records.get(1).getString("page"));
        // Both screen records carry the same session id.
        assertEquals(records.get(0).getString("session"), records.get(1).getString("session"));
        JSONObject body = new JSONObject(requests("upload").get(0).getString("body"));
        assertEquals("1120", body.getString("appId"));
        assertEquals("example", body.getString("channel"));
    }

    @Test
    public void newSessionAfterTheTimeoutOnlyWhenNoScreenIsShown() throws Exception {
        strategy("REALTIME");
        SogouPlus.setSessionTimeout(600);
        SogouPlus.onCreate(app);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        // Timeouts are given in seconds here and returned in milliseconds below (600 gives
        // 600000); the short one is set only after the screen is showing.
        SogouPlus.setSessionTimeout(1);
        drain();
        // 1.1 s exceeds the 1 s timeout, yet while_shown stays in the first session because a
        // screen is still resumed.
        Thread.sleep(1100);
        SogouPlus.onEvent(app, "while_shown");
        screen.pause();
        drain();
        // Now no screen is shown, so after 1.1 s the next event closes the old session
        // (session_end) and opens a new one.
        Thread.sleep(1100);
        SogouPlus.onEvent(app, "after_timeout");
        assertEquals("[session_start, page_start, event:while_shown, page_end, session_end, session_start,"
                + " event:after_timeout]", types().toString());
        List<JSONObject> r = uploaded();
        // Index 4 is session_end and shares the first session's id; index 6 is after_timeout, in
        // the new session.
        assertEquals(r.get(0).getString("session"), r.get(4).getString("session"));
        assertFalse(r.get(0).getString("session").equals(r.get(6).getString("session")));
        SogouPlus.setSessionTimeout(900);
        assertEquals(600000L, SogouPlus.getSessionTimeout());
    }

    @Test
    public void manualResumeAndPauseWhenTheApplicationCannotBeHooked() throws Exception {
        strategy("REALTIME");
        // a host context whose application context is no Application: no lifecycle callbacks
        Context host = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        SogouPlus.onCreate(host);
        SogouPlus.onResume(host);
        SogouPlus.onPause(host);
        List<JSONObject> r = uploaded();
        assertEquals("[session_start, page_start, page_end]", types().toString());
        // The page name is the wrapper's anonymous class name, the context passed to onResume.
        assertEquals(host.getClass().getName(), r.get(2).getString("page"));
    }

    @Test
    public void intervalStrategyWaitsForTheInterval() throws Exception {
        strategy("SET_TIME_INTERVAL");
        // Interval of 2 seconds, read from metadata at onCreate.
        meta().putInt("SOGOUPLUS_REPORT_INTERVAL", 2);
        SogouPlus.onCreate(app);
        SogouPlus.onEvent(app, "soon");
        // Only session_start goes out at start; "soon" is held because the interval has not
        // passed.
        assertEquals("[session_start]", types().toString());
        Thread.sleep(2100);
        // 2.1 s later the next event triggers a send that carries both held events.
        SogouPlus.onEvent(app, "later");
        assertEquals("[session_start, event:soon, event:later]", types().toString());
        assertEquals(SogouPlus.ReportStrategy.SET_TIME_INTERVAL, SogouPlus.getReportStrategy());
    }

    @Test
    public void badAppIdOrChannelIsRefused() throws Exception {
        // The app id is stored in metadata as an Integer, kept here to restore it below.
        Object appId = meta().get("SOGOUPLUS_APPID");
        meta().remove("SOGOUPLUS_APPID");
        try {
            SogouPlus.onCreate(app);
            fail();
        } catch (InvalidFormatException expected) {
        }
        // With no app id, onCreate throws InvalidFormatException and nothing initialises.
        drain(); // the worker's own initialize, against the same metadata
        assertFalse(SogouPlus.hasInitialized());
        meta().putInt("SOGOUPLUS_APPID", (Integer) appId);
        // A channel with a space and "!" is refused in the same way.
        meta().putString("SOGOUPLUS_CHANNEL", "bad channel!");
        try {
            SogouPlus.onCreate(app);
            fail();
        } catch (InvalidFormatException expected) {
        }
        drain(); // the worker's own initialize, against the same metadata
        assertFalse(SogouPlus.hasInitialized());
        try {
            // setAppId parses the id as a number, so "12a" throws NumberFormatException.
            SogouPlus.setAppId("12a");
            fail();
        } catch (NumberFormatException expected) {
        }
        // The channel set in code takes precedence over the bad metadata value, which is still in
        // place.
        SogouPlus.setChannel("store_2");
        SogouPlus.onCreate(app);
        assertTrue(SogouPlus.hasInitialized());
        assertEquals("store_2", SogouPlus.getChannel());
        // Exactly one upload in the whole test: the two refused starts sent nothing.
        assertTrue(requests("upload").size() == 1);
    }

    @Test
    public void j36EventsWithAndWithoutAttributesAndABadIdRefused() throws Exception {
        strategy("REALTIME");
        SogouPlus.onCreate(app);
        Map<String, Object> attribs = new HashMap<String, Object>();
        attribs.put("level", 3);
        // The null attribute is dropped and 3 is sent as the string "3", as the assertion below
        // shows.
        attribs.put("none", null);
        SogouPlus.onEvent(app, "buy(1)");
        // An id with a space is not recorded, while "buy(1)", with parentheses, is.
        SogouPlus.onEvent(app, "bad id");
        SogouPlus.onEvent(app, "level_up", attribs);
        List<JSONObject> r = uploaded();
        assertEquals("[session_start, event:buy(1), event:level_up]", types().toString());
        assertFalse(r.get(1).has("attribs"));
        assertEquals("{\"level\":\"3\"}", r.get(2).getJSONObject("attribs").toString());
    }

    /** The SDK's own events: a QQ login and a registration result handed to the factory. */
    @Test
    public void j36LoginAndRegisterSendTheSdkEventsWithSgidAndUserid() throws Exception {
        strategy("REALTIME");
        SogouPlus.onCreate(app);
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // Installs a stub package under that name so the login provider finds its client app
        // present.
        shadowOf(app.getPackageManager()).installPackage(qq);
        UserEntity ue = new UserEntity();
        ue.setClientId("2001");
        ue.setClientSecret("provider-secret");
        ue.setQqMobileAppId("qqm1");
        // One-slot array, because the anonymous listener can only capture effectively final
        // locals; only the first success is kept, since the same listener also receives the
        // registration result.
        final JSONObject[] login = new JSONObject[1];
        IResponseUIListener listener = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                if (login[0] == null) {
                    login[0] = result;
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                fail(errCode + " " + errMsg);
            }
        };
        LoginManagerFactory.getInstance(app).createLoginManager(app, ue, LoginManagerFactory.ProviderType.QQ)
                .login(Robolectric.buildActivity(Activity.class).setup().get(), null, listener, false);
        // waitFor idles the main looper until the login callback has arrived.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login[0] != null;
            }
        });
        // The RegistManager instance is created with the same client id and secret before the
        // registration result is handed over.
        RegistManager.getInstance(app, "2001", "provider-secret");
        // Request code 5000 with a result JSON carrying sgid, userid and uniqname is passed to the
        // factory.
        LoginManagerFactory.onActivityResultData(5000, Activity.RESULT_OK, new Intent().putExtra("result",
                "{\"sgid\":\"sg_reg36\",\"userid\":\"13800000036@sohu.com\",\"uniqname\":\"r36\"}"), listener);
        // The registration result also sets SogouPlus's sgid and userid.
        assertEquals("sg_reg36", SogouPlus.getSgId());
        assertEquals("13800000036@sohu.com", SogouPlus.getUserId());
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (JSONObject r : uploaded()) {
            if ("event".equals(r.getString("type"))) {
                events.add(r);
            }
        }
        assertEquals(2, events.size());
        assertEquals("sg_passport_login", events.get(0).getString("eventId"));
        assertEquals(login[0].getString("sgid"), events.get(0).getJSONObject("attribs").getString("sgid"));
        assertEquals(login[0].getString("userid"), events.get(0).getJSONObject("attribs").getString("userid"));
        assertEquals("sg_passport_reg", events.get(1).getString("eventId"));
        // The registration event carries only sgid and userid; uniqname is left out.
        assertEquals("{\"sgid\":\"sg_reg36\",\"userid\":\"13800000036@sohu.com\"}",
                events.get(1).getJSONObject("attribs").toString());
    }

    @Test
    public void j37ExceptionIsRecordedOnceInitialised() throws Exception {
        strategy("REALTIME");
        // Before onCreate the exception is not recorded.
        SogouPlus.onException(new IllegalStateException("too early"));
        drain();
        SogouPlus.onCreate(app);
        SogouPlus.onException(new IllegalStateException("boom"));
        drain();
        // After collection is turned off, the third exception is not recorded either.
        SogouPlus.enableCollectException(false);
        SogouPlus.onException(new IllegalStateException("not collected"));
        List<JSONObject> r = uploaded();
        assertEquals("[session_start, exception]", types().toString());
        JSONObject e = r.get(1);
        assertEquals(IllegalStateException.class.getName(), e.getString("name"));
        assertEquals("boom", e.getString("message"));
        // Exceptions are sent at Log.ASSERT level.
        assertEquals(Log.ASSERT, e.getInt("level"));
        // The stack text includes this test method's name.
        assertTrue(e.getString("stack").contains("j37ExceptionIsRecordedOnceInitialised"));
        assertEquals(r.get(0).getString("session"), e.getString("session"));
    }

    @Test
    public void j38LogLinesCarryLevelTagAndMessage() throws Exception {
        strategy("REALTIME");
        // No onCreate here, yet six records arrive: the first comes before the logs.
        SogouPlus.v(app, "T", "m2");
        SogouPlus.d(app, "T", "m3");
        SogouPlus.i(app, "T", "m4");
        SogouPlus.w(app, "T", "m5");
        SogouPlus.e(app, "T", "m6");
        List<JSONObject> r = uploaded();
        assertEquals(6, r.size());
        // Log.VERBOSE is 2 and Log.ERROR is 6, so level - 1 maps the five log lines to indexes 1
        // to 5 and msg "m" + level matches each call.
        for (int level = Log.VERBOSE; level <= Log.ERROR; level++) {
            JSONObject log = r.get(level - 1);
            assertEquals("log", log.getString("type"));
            assertEquals(level, log.getInt("level"));
            assertEquals("T", log.getString("tag"));
            assertEquals("m" + level, log.getString("msg"));
        }
    }

    @Test
    public void j39UserAndDeviceIds() throws Exception {
        SogouPlus.onCreate(app);
        SogouPlus.setUserId(app, "u39");
        SogouPlus.setSgId(app, "sg39");
        String udid = SogouPlus.requestUdId(app);
        assertNotNull(udid);
        assertEquals(udid, SogouPlus.getUdId());
        assertNotNull(SogouPlus.getToken());
        // A second request returns the same udid without a new server call, which is why only one
        // udid request is counted.
        assertEquals(udid, SogouPlus.requestUdId(app));
        assertEquals(1, requests("udid").size());
        // The udid form carries the app id and the package name.
        JSONObject form = requests("udid").get(0).getJSONObject("params");
        assertEquals("1120", form.getString("appId"));
        assertEquals(app.getPackageName(), form.getString("packageName"));

        // Second launch: user id, sgid and udid come back without a new udid request.
        restart();
        mark = server.getPlusRequests().size();
        SogouPlus.onCreate(app);
        SogouPlus.onEvent(app, "back");
        assertEquals("u39", SogouPlus.getUserId());
        assertEquals("sg39", SogouPlus.getSgId());
        assertEquals(udid, SogouPlus.getUdId());
        assertEquals(0, requests("udid").size());
        // The upload body carries the three ids alongside the records.
        JSONObject body = new JSONObject(requests("upload").get(0).getString("body"));
        assertEquals(udid, body.getString("udid"));
        assertEquals("u39", body.getString("userId"));
        assertEquals("sg39", body.getString("sgId"));

        // cleared here, the sgid is taken from the passport's own store on the next start
        SogouPlus.setSgId(app, "");
        // An empty sgid clears the stored value to null.
        assertNull(SogouPlus.getSgId());
        PreferenceUtil.setSgid(app, "sg_passport");
        restart();
        SogouPlus.onCreate(app);
        assertEquals("sg_passport", SogouPlus.getSgId());
    }

    @Test
    public void j40HttpCallsAndHostsWithHttpDnsOnAndOff() throws Exception {
        SogouPlus.onCreate(app);
        Map<String, String> params = new HashMap<String, String>();
        params.put("host", "10.1.2.3");
        // The GET params reach the dns stub, which echoes the host.
        Response get = SogouPlus.httpGet(app, server.getBaseUrl() + "plus/dns", params);
        assertEquals(200, get.getCode());
        assertTrue(get.getBodyString().contains("10.1.2.3"));
        drain();
        // The raw bytes of the POST body arrive unchanged, as the last upload's body shows.
        Response post = SogouPlus.httpPost(app, server.getBaseUrl() + "plus/upload", null, "{\"records\":[]}".getBytes("UTF-8"));
        assertTrue(post.isSuccessful());
        List<JSONObject> uploads = requests("upload");
        assertEquals("{\"records\":[]}", uploads.get(uploads.size() - 1).getString("body"));

        // With HTTP DNS off, translateURL gives null and getAddrByName resolves without querying
        // the dns stub.
        assertNull(SogouPlus.translateURL("http://localhost/x"));
        int dns = requests("dns").size();
        assertNotNull(SogouPlus.getAddrByName("localhost"));
        assertEquals(dns, requests("dns").size());

        // Once HTTP DNS is on, the first lookup completes in the background, so waitFor polls
        // until translateURL has an answer.
        SogouPlus.enableHttpDNS(app, true);
        final String local = "http://localhost:" + server.getPort() + "/plus/dns?host=1.1.1.1";
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SogouPlus.translateURL(local) != null;
            }
        });
        // The host name in the URL is replaced by the address the stub returned, and the port and
        // query are kept.
        assertArrayEquals(new String[] {"http://127.0.0.1:" + server.getPort() + "/plus/dns?host=1.1.1.1"},
                SogouPlus.translateURL(local));
        assertArrayEquals(new String[] {"127.0.0.1"}, SogouPlus.getAddrByName("localhost"));
        assertEquals(dns + 1, requests("dns").size()); // cached after the first answer
        assertEquals(200, SogouPlus.httpGet(app, local, null).getCode());
    }

    @Test
    public void j41WebViewCommands() throws Exception {
        strategy("REALTIME");
        SogouPlus.onCreate(app);
        // A URL outside the sogouplus scheme is not handled and returns false.
        assertFalse(SogouPlus.onWebView(app, "http://example.com/"));
        // The JSON payload may be URL-encoded; it is decoded before use.
        assertTrue(SogouPlus.onWebView(app, "sogouplus://onEvent?"
                + URLEncoder.encode("{\"eventId\":\"web_a\"}", "UTF-8")));
        // The command name is matched without regard to case.
        assertTrue(SogouPlus.onWebView(app, "sogouplus://ONEVENT?{\"eventId\":\"web_b\",\"attribs\":{\"k\":\"v\"}}"));
        for (String level : new String[] {"V", "D", "I", "W", "E"}) {
            assertTrue(SogouPlus.onWebView(app, "sogouplus://" + level + "?{\"tag\":\"web\",\"msg\":\"" + level + "\"}"));
        }
        // A command with no payload still returns true and produces the trailing exception record.
        assertTrue(SogouPlus.onWebView(app, "SogouPlus://onEvent"));
        List<JSONObject> r = uploaded();
        assertEquals("[session_start, event:web_a, event:web_b, log, log, log, log, log, exception]",
                types().toString());
        assertEquals("v", r.get(2).getJSONObject("attribs").getString("k"));
        // Index 7 is the E log: session_start is at 0, the two events at 1 and 2, and V to E at 3
        // to 7.
        assertEquals(Log.ERROR, r.get(7).getInt("level"));
        assertEquals("E", r.get(7).getString("msg"));
    }

    @Test
    public void j42DisablePlusStopsRecording() throws Exception {
        strategy("REALTIME");
        assertFalse(SogouPlus.hasInitialized());
        SogouPlus.onCreate(app);
        assertTrue(SogouPlus.hasInitialized());
        assertEquals("[session_start]", types().toString());
        SogouPlus.disablePlus();
        SogouPlus.onEvent(app, "after_disable");
        SogouPlus.e(app, "T", "after_disable");
        // After disablePlus no udid is returned, and no events, logs or WebView commands are
        // accepted.
        assertNull(SogouPlus.requestUdId(app));
        assertFalse(SogouPlus.onWebView(app, "sogouplus://onEvent?{\"eventId\":\"x\"}"));
        // Disabling does not reset the initialised flag.
        assertTrue(SogouPlus.hasInitialized());
        assertEquals("[session_start]", types().toString());
        // The udid request count stays at one, so the refused requestUdId sent nothing.
        assertEquals(1, requests("udid").size());
    }
}

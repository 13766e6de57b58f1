package com.evrovan.passportsdk.logupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.prefs.DynasticConfigPreferences;
import com.evrovan.passportsdk.prefs.NetFlowManager;
import com.evrovan.passportsdk.prefs.NetFlowPreferences;
import com.evrovan.passportsdk.service.PassportUploadService;
import com.evrovan.testutil.SdkTestBase;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * J44 with J43's net-flow counting: LogManager's alarm starts PassportUploadService, which uploads
 * the logs that are due to the stand-in's report endpoint under the remote config it saved.
 */
public class LogUploadTest extends SdkTestBase {

    private static final long HOUR = 60 * 60 * 1000L;

    private Context context;
    private DynasticConfigPreferences prefs;
    private LogManager logs;
    private String tag;
    private int reportsBefore;

    @Before
    public void fetchRemoteConfigOnWifi() throws Exception {
        context = RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // the host's start: the factory pulls mapp/config (all log switches on but the debug log)
        LoginManagerFactory.getInstance(context);
        prefs = DynasticConfigPreferences.getInstance(context);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"0".equals(prefs.getLastConfigTime());
            }
        });
        assertTrue(prefs.getProductEnable() && prefs.getExceptionEnable() && prefs.getNetFlowEnable());
        // nothing due while the logs are written
        prefs.writeNextTimeL(System.currentTimeMillis() + HOUR + "");
        prefs.writeNextTimeM(System.currentTimeMillis() + HOUR + "");
        logs = LogManager.getInstance(context);
        tag = "Upload" + System.nanoTime();
        reportsBefore = server.getReports().size();
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Both groups fall due; the alarm's intent starts the service, which must stop itself. */
    private void runUploadService() throws Exception {
        prefs.writeNextTimeL("1");
        prefs.writeNextTimeM("1");
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent();
        final PassportUploadService service = Robolectric.buildService(PassportUploadService.class, intent)
                .create().startCommand(0, 1).get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    /** The report of this type sent during this test whose data holds text, or null. */
    private JSONObject report(String type, String text) throws Exception {
        List<JSONObject> reports = server.getReports();
        JSONObject found = null;
        for (JSONObject r : reports.subList(reportsBefore, reports.size())) {
            if (type.equals(r.getString("type")) && r.getString("data").contains(text)) {
                found = r;
            }
        }
        return found;
    }

    private JSONObject netFlow() throws Exception {
        return new JSONObject(NetFlowManager.getInstance(context).getNetFlowJson().getString("data"));
    }

    @Test
    public void alarmServiceUploadsEachDueLogEmptiesItAndStops() throws Exception {
        prefs.writeCommLogEnable(true);
        long start = System.currentTimeMillis();
        logs.addProduct(tag, "login.callSucc");
        logs.addException(tag, "stack");
        logs.addResponse("120", "1000", "http://host/" + tag, "200", "0");

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(alarm.triggerAtTime >= start + 2 * HOUR);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("LogManager", intent.getAction());
        assertEquals(PassportUploadService.class.getName(), intent.getComponent().getClassName());

        runUploadService();

        JSONObject product = new JSONArray(report("product", tag).getString("data")).getJSONObject(0);
        assertEquals("login.callSucc", product.getString("event_id"));
        assertEquals(tag, new JSONArray(report("exception", tag).getString("data")).getJSONObject(0)
                .getString("exception_msg"));
        assertEquals("200", new JSONArray(report("interface", tag).getString("data")).getJSONObject(0)
                .getString("http_code"));
        assertEquals("YOUR_CLIENT_ID", report("debuglog", tag).getString("client_id"));
        JSONObject flow = new JSONObject(new JSONObject(report("netflow", "wifi_up_http").getString("data"))
                .getString("data"));
        assertTrue(flow.getInt("wifi_up_http") > 0);

        // each uploaded file was emptied (the report calls then log their own responses)
        assertFalse((logs.getProduct() + logs.getException() + logs.getResponse()).contains(tag));
        // L waits a day (the default gap); M the stand-in's statReportTimeSpace, 4 hours
        assertTrue(Long.parseLong(prefs.getNextTimeL()) >= start + 24 * HOUR);
        long nextM = Long.parseLong(prefs.getNextTimeM());
        assertTrue(nextM >= start + 4 * HOUR && nextM < start + 5 * HOUR);
        // the debug log goes once, then its switch is off
        assertFalse(prefs.getCommLogEnable());

        // the day's later uploads go through under the stand-in's traffic allowance too
        for (int i = 0; i < 3; i++) {
            logs.addException(tag + i, "stack");
            runUploadService();
            assertTrue(report("exception", tag + i) != null);
        }
    }

    @Test
    public void failedUploadKeepsTheLogsAndRetriesSoon() throws Exception {
        prefs.writeUrlReport(server.getBaseUrl() + "no/report");
        PassportInternalConstant.refConfigUrl(context);
        logs.addProduct(tag, "login.callFail");
        logs.addException(tag, "stack");
        long start = System.currentTimeMillis();

        runUploadService();

        assertTrue(logs.getProduct().contains(tag));
        assertTrue(logs.getException().contains(tag));
        // the two-minute hold set before sending stays; the day's gap is not written
        assertTrue(Long.parseLong(prefs.getNextTimeL()) < start + HOUR);
    }

    @Test
    public void dayTrafficLimitHoldsUploadsUntilTheWindowTurns() throws Exception {
        prefs.writeLimitWifi("1024"); // a small day's allowance
        NetFlowManager flow = NetFlowManager.getInstance(context);
        flow.resetNetFlow();
        // J43: 2000 characters down on Wi-Fi, over the day's allowance
        flow.addHttpDown("HTTP/1.1 200 OK", null, new String(new char[2000]).replace('\0', 'x'));
        logs.addProduct(tag, "login.callSucc");

        runUploadService();
        assertNull(report("product", tag));
        assertTrue(logs.getProduct().contains(tag));

        // a day later the counters start again and the held log goes
        NetFlowPreferences.getInstance(context).writeStartTime(System.currentTimeMillis() - 25 * HOUR);
        runUploadService();
        assertTrue(report("product", tag) != null);
        assertEquals("", logs.getProduct());
    }

    @Test
    public void mobileNetworkSendsOnlyGroupMAndOnlyAfterThreeSkippedChecks() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        logs.addProduct(tag, "login.callSucc");
        logs.addException(tag, "stack");

        runUploadService();
        assertNull(report("exception", tag));
        assertEquals("1", prefs.getBufferTimesM());

        prefs.writeBufferTimesM("3");
        runUploadService();
        assertTrue(report("exception", tag) != null);
        assertEquals("0", prefs.getBufferTimesM());
        // group L waits for Wi-Fi
        assertNull(report("product", tag));
        assertTrue(logs.getProduct().contains(tag));
    }

    @Test
    public void netFlowCountsHttpAndTcpPerNetworkWithinOneDay() throws Exception {
        // the factory's config request was counted, though the HTTP layer asks with a null Context
        assertTrue(netFlow().getInt("wifi_down_http") > 0);

        NetFlowManager flow = NetFlowManager.getInstance(context);
        flow.resetNetFlow();
        // up: 79 fixed + "Host"+"a.com"+4 + "GET / HTTP/1.1"+4 + "abc" = 113
        flow.addHttpUp("GET / HTTP/1.1", new Header[] {new BasicHeader("Host", "a.com"), null}, "abc");
        flow.addHttpDown("HTTP/1.1 200 OK", null, "body");
        flow.addTcpUp("\u00e9");
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        flow.addTcpDown("ab");
        JSONObject counts = netFlow();
        assertEquals(113, counts.getInt("wifi_up_http"));
        assertEquals(23, counts.getInt("wifi_down_http"));
        assertEquals(2, counts.getInt("wifi_up_tcp"));
        assertEquals(2, counts.getInt("mobile_down_tcp"));
        assertEquals(0, counts.getInt("mobile_up_http"));

        // the Wi-Fi limit is reached only past it
        prefs.writeLimitWifi("136");
        assertTrue(flow.checkEnableHttpNetFlow(true));
        prefs.writeLimitWifi("135");
        assertFalse(flow.checkEnableHttpNetFlow(true));
        // a window older than a day starts again from zero
        NetFlowPreferences.getInstance(context).writeStartTime(System.currentTimeMillis() - 25 * HOUR);
        assertTrue(flow.checkEnableHttpNetFlow(true));
        assertEquals(0, netFlow().getInt("wifi_up_http"));
        assertTrue(netFlow().getLong("start_time") > System.currentTimeMillis() - HOUR);
    }
}

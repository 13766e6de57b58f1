/*
 * Tests both HTTP transports, PassportRequest and HttpTransaction, against a local HttpServer that
 * answers by path. Each test sends one POST through post(). The handler keeps the last request
 * body and cinfo header, and the tests assert on those. Then they compare how each transport turns
 * the server's envelope into onSuccess or onFail. Paths ending ok, refused, down, nodata and bad
 * give fixed replies; any other path gets an empty 200 reply.
 */
package com.evrovan.passportsdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.stub.PassportServer;
import com.evrovan.testutil.SdkTestBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The passport transport of both parts, 002 PassportRequest and 001 HttpTransaction: parameters and
 * the cinfo header go out, and the server's envelope comes back as onSuccess(data) or onFail(code, msg).
 */
public class PassportTransportTest extends SdkTestBase {

    /**
     * Started fresh before each test and stopped after it.
     */
    private HttpServer envelope;
    private String base;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String lastBody;
    private volatile String lastCinfo;

    @Before
    public void startEnvelopeServer() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the real one afterwards.
        envelope = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        envelope.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                lastBody = new String(PassportServer.readAll(ex.getRequestBody()), "UTF-8");
                lastCinfo = ex.getRequestHeaders().getFirst("cinfo");
                String path = ex.getRequestURI().getPath();
                int status = 200;
                // A path that matches none of the branches, such as "empty", keeps this empty text
                // and status 200.
                String text = "";
                if (path.endsWith("/ok")) {
                    text = "{\"status\":\"0\",\"statusText\":\"\",\"data\":{\"sgid\":\"s1\"}}";
                } else if (path.endsWith("/refused")) {
                    text = "{\"status\":\"20206\",\"statusText\":\"wrong password\"}";
                } else if (path.endsWith("/down")) {
                    status = 503;
                    text = "busy";
                } else if (path.endsWith("/nodata")) {
                    text = "{\"status\":\"0\",\"statusText\":\"\"}";
                } else if (path.endsWith("/bad")) {
                    text = "<html>";
                }
                byte[] out = text.getBytes("UTF-8");
                // In HttpServer, a length of -1 means no response body, so an empty reply is sent
                // with no body at all.
                ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        envelope.start();
        base = "http://127.0.0.1:" + envelope.getAddress().getPort() + "/passport/";
    }

    @After
    public void stopEnvelopeServer() {
        envelope.stop(0);
    }

    /** Sends one POST with the parameter user=u1 through either transport; returns "ok:data" or "fail:code:msg". */
    private String post(boolean passportRequest, String path) throws Exception {
        // A one-element array lets the anonymous listener store the outcome for the waiting test.
        final String[] outcome = new String[1];
        IResponseUIListener listener = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                outcome[0] = "ok:" + result;
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                outcome[0] = "fail:" + errCode + ":" + errMsg;
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        if (passportRequest) {
            PassportRequest request = new PassportRequest(context, base + path, 11, 0, listener);
            request.addParam("user", "u1");
            request.execute();
        } else {
            // HttpTransaction takes its parameters through putUrlParam, where PassportRequest uses
            // addParam.
            HttpTransaction request = new HttpTransaction(context, base + path, 11, 0, listener);
            request.putUrlParam("user", "u1");
            request.execute();
        }
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return outcome[0] != null;
            }
        });
        return outcome[0];
    }

    @Test
    public void passportRequestSendsParamsAndCinfoAndGivesData() throws Exception {
        assertEquals("ok:{\"sgid\":\"s1\"}", post(true, "ok"));
        // PassportRequest's body holds user=u1 among other fields, while HttpTransaction's body
        // must be exactly user=u1.
        assertTrue(lastBody, lastBody.contains("user=u1"));
        String cinfo = URLDecoder.decode(lastCinfo, "UTF-8");
        // The decoded cinfo header carries PassportRequest's SDK version and the client id 1120.
        assertTrue(cinfo, cinfo.startsWith("op=") && cinfo.contains("&platform=android&")
                && cinfo.contains("&passportSdkV=1.4.21.0&clientId=1120&"));
    }

    @Test
    public void httpTransactionSendsParamsAndCinfoAndLogsTheResponse() throws Exception {
        assertEquals("ok:{\"sgid\":\"s1\"}", post(false, "ok"));
        assertEquals("user=u1", lastBody);
        String cinfo = URLDecoder.decode(lastCinfo, "UTF-8");
        // HttpTransaction's cinfo carries a different SDK version and the placeholder client id,
        // so the two transports build the header separately.
        assertTrue(cinfo, cinfo.contains("&platform=android&") && cinfo.contains("&passportSdkV=1.3&clientId=YOUR_CLIENT_ID&"));
        // J43 through its caller: the raw response into the common log, the call summary into the interface log
        LogManager logs = LogManager.getInstance(RuntimeEnvironment.getApplication());
        // The raw response text is checked in its JSON-escaped form inside the common log's info
        // field.
        assertTrue(logs.getCommon(), logs.getCommon().contains("\"info\":\"response:{\\\"status\\\":\\\"0\\\""));
        JSONObject summary = new JSONObject(logs.getResponse().trim());
        assertEquals(base + "ok", summary.getString("uri"));
        assertEquals("200", summary.getString("http_code"));
        assertEquals("0", summary.getString("passport_code"));
    }

    @Test
    public void envelopeFailuresGiveTheDocumentedCodes() throws Exception {
        // Both transports must map each failure to the same code and message.
        for (boolean passportRequest : new boolean[] {true, false}) {
            assertEquals("fail:20206:wrong password", post(passportRequest, "refused"));
            // A non-200 status is reported with that status as the code and the body after a fixed
            // prefix.
            assertEquals("fail:503:请求失败---busy", post(passportRequest, "down"));
            // The empty reply from an unmatched path yields code -3.
            assertEquals("fail:-3:Response Is Null!", post(passportRequest, "empty"));
            // "data" is read with getJSONObject, so a missing one throws and is reported as a format error
            assertTrue(post(passportRequest, "nodata").startsWith("fail:-5:"));
            assertEquals("fail:-5:result can't format to json!<html>", post(passportRequest, "bad"));
        }
    }
}

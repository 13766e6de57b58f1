/*
 * Exercises HttpRequest against an in-process HTTP server on a loopback port, which echoes the
 * request method, raw query, Content-Type, User-Agent and body back as "key=value" lines. Each
 * test builds a request whose callback from record() stores the status, the response text and
 * whether it ran on the main looper into fields, then asserts on that echoed text. The server is
 * started before each test and stopped after it. The async test must wait for its callback, while
 * the sync tests read the fields as soon as execute() returns.
 */
package com.evrovan.upd.alex.httprequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.evrovan.stub.PassportServer;
import com.evrovan.testutil.SdkTestBase;
import com.evrovan.upd.alex.httprequest.core.HttpRequest;
import com.evrovan.upd.alex.httprequest.core.HttpRequestCallback;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;
import com.evrovan.upd.alex.httprequest.demo.HttpRequestDemo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** J45: HttpRequest against a loopback echo server, and the demo activity. */
public class HttpRequestTest extends SdkTestBase {

    private HttpServer echo;
    private String url;
    private int code;
    private String entity;
    private boolean onMainThread;

    @Before
    public void startEcho() throws Exception {
        echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        echo.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                String body = new String(PassportServer.readAll(ex.getRequestBody()), "UTF-8");
                // The line order here is what the startsWith assertions rely on; the raw query
                // keeps the client's own encoding visible, so "a b" shows as "a+b".
                byte[] out = ("method=" + ex.getRequestMethod() + "\nquery=" + ex.getRequestURI().getRawQuery()
                        + "\ntype=" + ex.getRequestHeaders().getFirst("Content-Type")
                        + "\nagent=" + ex.getRequestHeaders().getFirst("User-Agent")
                        + "\nbody=" + body).getBytes("UTF-8");
                // An exact length is sent, so the body is not chunked.
                ex.sendResponseHeaders(200, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                // Closing the response body ends the exchange.
                os.close();
            }
        });
        echo.start();
        url = "127.0.0.1:" + echo.getAddress().getPort() + "/echo";
        // Zero means "no answer yet", and the async test's wait ends only once the callback sets a
        // real status.
        code = 0;
        entity = null;
    }

    @After
    public void stopEcho() {
        // A delay of 0 stops the server without waiting for open exchanges.
        echo.stop(0);
    }

    private HttpRequestCallback record() {
        return new HttpRequestCallback() {
            @Override
            public void onResponse(int c, String e) {
                code = c;
                entity = e;
                // Recorded in the callback itself, so it reflects the thread the callback was
                // delivered on.
                onMainThread = Looper.myLooper() == Looper.getMainLooper();
            }
        };
    }

    @Test
    public void asyncGetSendsParamsInQueryAndCallsBackOnMainThread() throws Exception {
        // no scheme: the helper adds http://
        HttpRequest request = new HttpRequest(HttpRequestConstants.HTTP_ASYNC, HttpRequestConstants.HTTP_GET, url, record());
        request.addParamsText("user", "a b");
        request.execute();
        // With HTTP_ASYNC the answer arrives later, so the fields are polled until code leaves 0.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return code != 0;
            }
        });
        assertEquals(200, code);
        assertTrue(onMainThread);
        assertTrue(entity, entity.startsWith("method=GET\nquery=user=a+b\n"));
        assertTrue(entity, entity.contains("agent=com.evrovan.upd.sdk"));
    }

    @Test
    public void syncPostSendsFormBodyAndOtherParamsInQuery() {
        HttpRequest request = new HttpRequest(HttpRequestConstants.HTTP_SYNC, HttpRequestConstants.HTTP_POST, "http://" + url, record());
        request.addParamsText("k", "v&1");
        // "Other" params stay in the query string even for a POST.
        request.addOtherParamsText("o", "2");
        request.execute();
        assertEquals(200, code);
        assertTrue(entity, entity.startsWith("method=POST\nquery=o=2\ntype=application/x-www-form-urlencoded"));
        assertTrue(entity, entity.endsWith("body=k=v%261"));
    }

    @Test
    public void postWithFileIsMultipart() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("file-content".getBytes("UTF-8"));
        out.close();
        HttpRequest request = new HttpRequest(HttpRequestConstants.HTTP_SYNC, HttpRequestConstants.HTTP_POST, "http://" + url, record());
        request.addParamsText("k", "v");
        // Adding a file switches the body to multipart, and the echoed type then carries a
        // boundary.
        request.addParamsFile("f", file);
        request.execute();
        assertEquals(200, code);
        assertTrue(entity, entity.contains("type=multipart/form-data; boundary="));
        // Each part has headers, a blank line (CRLF CRLF), its content, then CRLF before the next
        // boundary.
        assertTrue(entity, entity.contains("name=\"k\"") && entity.contains("\r\n\r\nv\r\n"));
        assertTrue(entity, entity.contains("name=\"f\"; filename=\"" + file.getName() + "\""));
        assertTrue(entity, entity.contains("\r\n\r\nfile-content\r\n"));
        file.delete();
    }

    @Test
    public void refusedPortGivesIoErrorAfterRetries() throws Exception {
        // Binding port 0 and closing the socket yields a port with no listener, so the connection
        // is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        new HttpRequest(HttpRequestConstants.HTTP_SYNC, HttpRequestConstants.HTTP_GET, "http://127.0.0.1:" + port + "/", record()).execute();
        assertEquals(HttpRequestConstants.HTTP_FAIL_EXCEPTION_IO, code);
        assertEquals("请求错误", entity);
    }

    @Test
    public void demoActivityLogsTheResultOfItsRequest() throws Exception {
        // setup() takes the activity through create, start and resume, and the demo sends its
        // request in the course of that; the log is polled because the answer comes back later.
        Robolectric.buildActivity(HttpRequestDemo.class).setup();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowLog.getLogsForTag("TAG").isEmpty();
            }
        });
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TAG");
        // the demo's host does not resolve on this closed network: the IO error code
        assertEquals("code--13-entity-请求错误", logs.get(logs.size() - 1).msg);
    }
}

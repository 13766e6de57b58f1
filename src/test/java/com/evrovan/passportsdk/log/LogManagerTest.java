/*
 * Tests LogManager's four log files in filesDir: product, common, exception and interface
 * response. Each line is a JSON object ended by CRLF. Every add also puts an entry in the common
 * log, tagged by its kind. A file past its size limit is cut to its newer half before the new line
 * is added.
 */
package com.evrovan.passportsdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evrovan.testutil.SdkTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** J43: the four log files LogManager writes in filesDir, and the halving of a file past its limit. */
public class LogManagerTest extends SdkTestBase {

    private Context context;
    private LogManager logs;

    @Before
    public void setUpLogs() {
        context = RuntimeEnvironment.getApplication();
        logs = LogManager.getInstance(context);
    }

    /**
     * Splits on CRLF, the separator LogManager puts after each entry.
     */
    private String[] lines(String file) throws Exception {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), file).toPath()), "UTF-8").split("\r\n");
    }

    /** The common log line whose key is given. */
    private JSONObject commonEntry(String key) throws Exception {
        // Returns the first matching line, so a key written more than once yields its earliest
        // entry.
        for (String line : lines("pp_common")) {
            JSONObject entry = new JSONObject(line);
            if (key.equals(entry.optString("key"))) {
                return entry;
            }
        }
        throw new AssertionError("no common entry " + key);
    }

    @Test
    public void eachAddWritesItsFileWithItsFields() throws Exception {
        logs.addProduct("LoginActivity", "login.callSucc");
        logs.addCommon("BaseActivity", "onCreate");
        String stack = "java.io.IOException: /tmp/x\n\tat a.B.c(B.java:1)";
        // Two identical calls share one exception line whose counter reaches 2; the third has a
        // different detail and gets its own line.
        logs.addException("boom", stack);
        logs.addException("boom", stack);
        logs.addException("boom", "trace");
        logs.addResponse("120", "1000", "http://host/login", "200", "0");

        String[] product = lines("pp_product");
        assertEquals(1, product.length);
        JSONObject p = new JSONObject(product[0]);
        assertEquals("LoginActivity", p.getString("page"));
        assertEquals("login.callSucc", p.getString("event_id"));
        assertTrue(p.getLong("time") > 0);

        JSONObject c = commonEntry("BaseActivity");
        assertEquals("onCreate", c.getString("info"));
        assertEquals("low", c.getString("level"));
        assertEquals("common", c.getString("tag"));
        assertTrue(c.getLong("time") > 0);
        // Entries mirrored from other adds carry their own level and tag; exceptions come in at
        // middle, plain common entries at low.
        assertEquals("middle", commonEntry("boom").getString("level"));
        assertEquals("exception", commonEntry("boom").getString("tag"));
        assertEquals("product", commonEntry("LoginActivity").getString("tag"));
        assertEquals("response", commonEntry("http://host/login").getString("tag"));

        // the same exception is counted on its line; another one gets a line of its own
        String[] exceptions = lines("pp_exception");
        assertEquals(2, exceptions.length);
        JSONObject e = new JSONObject(exceptions[0]);
        assertEquals("boom", e.getString("exception_msg"));
        assertEquals(stack, e.getString("exception_detail"));
        // The counter is stored as a zero-padded string, so two repeats read "0002".
        assertEquals("0002", e.getString("times"));
        assertTrue(e.getLong("last_time") >= e.getLong("start_time"));
        assertEquals(1, new JSONObject(exceptions[1]).getInt("times"));

        // The response file is expected to hold only this one line, written by addResponse.
        JSONObject r = new JSONObject(lines("pp_interfaceResponse")[0]);
        assertEquals("http://host/login", r.getString("uri"));
        assertEquals("120", r.getString("response_time"));
        assertEquals("200", r.getString("http_code"));
        assertEquals("0", r.getString("passport_code"));
        assertEquals("1000", r.getString("start_time"));
    }

    /**
     * Fills a file directly with 10 lines of about 60 kB each, keyed prefix0 to prefix9, about 600
     * kB in all.
     */
    private void writeLines(String file, String prefix) throws Exception {
        StringBuilder filler = new StringBuilder();
        for (int i = 0; i < 60000; i++) {
            filler.append('x');
        }
        FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        for (int i = 0; i < 10; i++) {
            out.write(("{\"key\":\"" + prefix + i + "\",\"info\":\"" + filler + "\"}\r\n").getBytes("UTF-8"));
        }
        out.close();
    }

    @Test
    public void aFilePastItsLimitKeepsItsNewerHalf() throws Exception {
        // 10 lines of 60 kB: past the product limit (500 kB), within the common one (1 MB)
        writeLines("pp_product", "p");
        writeLines("pp_common", "c");

        logs.addProduct("RegistActivity", "regist.callSucc");
        String[] product = lines("pp_product");
        // The 10 old lines are halved to p5 through p9, and the new product line is appended,
        // giving 6.
        assertEquals(6, product.length);
        assertEquals("p5", new JSONObject(product[0]).getString("key"));
        assertEquals("p9", new JSONObject(product[4]).getString("key"));
        assertEquals("RegistActivity", new JSONObject(product[5]).getString("page"));

        logs.addCommon("BaseActivity", "onCreate");
        // About 600 kB is under the common log's 1 MB limit, so no lines are dropped and c0 stays
        // first.
        assertEquals("c0", new JSONObject(lines("pp_common")[0]).getString("key"));
    }
}

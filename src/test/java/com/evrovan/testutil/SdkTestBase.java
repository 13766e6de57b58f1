package com.evrovan.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrovan.stub.PassportServer;
import com.evrovan.upd.alex.httprequest.core.HttpRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the SDK's Robolectric tests: one passport server stand-in per JVM on a free loopback port,
 * passport.base.url pointing at it, and the SDK's singletons cleared before each test (Robolectric
 * keeps static state between tests of the same sandbox).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected static PassportServer server;

    @Before
    public void startServerAndResetSdk() throws Exception {
        synchronized (SdkTestBase.class) {
            if (server == null) {
                server = new PassportServer();
                server.start(0);
            }
        }
        System.setProperty("passport.base.url", server.getBaseUrl());
        File classes = new File(System.getProperty("sdk.classes", "target/classes"));
        resetSingletons(new File(classes, "com/evrovan"), "com.evrovan");
        // the China Mobile stand-in keeps the Context of its first caller, as a singleton SDK does
        resetSingletons(new File(classes, "com/cmic"), "com.cmic");
    }

    /**
     * Lets the async requests a test started end, and their answers arrive, within that test: a
     * late answer (a dynamic config) would otherwise rewrite the server URLs of the next test.
     */
    @After
    public void finishRequests() throws Exception {
        Field field = HttpRequest.class.getDeclaredField("executor");
        field.setAccessible(true);
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
            }
        });
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clears every static field whose type is its own class or one nested in it (the SDK's
     * getInstance singletons and carrier objects) and every static Context, as a new process
     * would have them.
     */
    private static void resetSingletons(File dir, String pkg) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory()) {
                resetSingletons(f, pkg + "." + name);
            } else if (name.endsWith(".class") && !name.contains("$")) {
                Class<?> c;
                try {
                    c = Class.forName(pkg + "." + name.substring(0, name.length() - 6), false,
                            SdkTestBase.class.getClassLoader());
                } catch (Throwable e) {
                    continue;
                }
                for (Field field : c.getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m)
                            && (field.getType() == c || field.getType().getDeclaringClass() == c
                                    || field.getType() == android.content.Context.class)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }
}

package com.evrovan.passportsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;

import com.evrovan.passportsdk.prefs.DynasticConfigPreferences;
import com.evrovan.passportsdk.service.PassportService;
import com.evrovan.testutil.SdkTestBase;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * J01: the host's first call, LoginManagerFactory.getInstance, pulls the remote configuration from
 * the passport server, stores it and points the SDK's URLs at what it gave.
 */
public class LoginManagerFactoryTest extends SdkTestBase {

    @Test
    public void getInstanceFetchesStoresAndAppliesRemoteConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // refConfigUrl keeps the context it was last given, and Robolectric gives each test a new
        // application: hand it this one before the base URL changes.
        PassportInternalConstant.refConfigUrl(context);
        // A path prefix the server echoes into every URL it hands out, so they differ from the defaults.
        final String configBase = server.getBaseUrl() + "cfg/";
        System.setProperty("passport.base.url", configBase);
        try {
            LoginManagerFactory.getInstance(context);
            final DynasticConfigPreferences prefs = DynasticConfigPreferences.getInstance(context);
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !"0".equals(prefs.getLastConfigTime());
                }
            });
            assertTrue(prefs.getProductEnable());

            // The base moves; the URLs the server gave stay in force.
            System.setProperty("passport.base.url", server.getBaseUrl());
            PassportInternalConstant.refConfigUrl(context);
            assertEquals(configBase + "wap/login", prefs.getUrlPassportLogin());
            assertEquals(configBase + "wap/login", PassportInternalConstant.PASSPORT_URL_LOGIN);
            assertEquals(configBase + "mapp/logout", PassportInternalConstant.PASSPORT_URL_LOGOUT);
            assertEquals(configBase + "connect/sso/afterauth/huawei", PassportInternalConstant.PASSPORT_URL_AUTH_HUAWEI);
            assertEquals(server.getBaseUrl() + "mapp/config", PassportInternalConstant.PASSPORT_URL_DYNASTIC_CONFIG);
        } finally {
            System.setProperty("passport.base.url", server.getBaseUrl());
            PassportInternalConstant.refConfigUrl(context);
        }
    }

    /** With no server and no remote URL, the phone number still leaves over HTTPS. */
    @Test
    public void smsCodeDefaultUsesHttps() {
        Context context = RuntimeEnvironment.getApplication();
        System.clearProperty("passport.base.url");
        try {
            PassportInternalConstant.refConfigUrl(context);
            assertEquals("https://passport.example/web/sendsms", PassportInternalConstant.PASSPORT_URL_SMS_CODE);
            PassportInternalConstant.refConfigUrl(null);
            assertEquals("https://passport.example/web/sendsms", PassportInternalConstant.PASSPORT_URL_SMS_CODE);
        } finally {
            System.setProperty("passport.base.url", server.getBaseUrl());
            PassportInternalConstant.refConfigUrl(context);
        }
    }

    @Test
    public void getInstanceRefusesHostWithoutPassportServiceOrRightSdkVersion() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).removeService(new ComponentName(context, PassportService.class));
        assertRefused(context, "PassportService");

        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putFloat("sg_passport_sdk_version", 1.4f);
        assertRefused(context, "passport sdk");
    }

    private static void assertRefused(Context context, String message) {
        try {
            LoginManagerFactory.getInstance(context);
            fail("getInstance accepted the host");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}

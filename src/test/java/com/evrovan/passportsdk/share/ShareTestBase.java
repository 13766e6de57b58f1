package com.evrovan.passportsdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.share.entity.AppidObject;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.testutil.SdkTestBase;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a host does around a share: the factory, a sharing activity, the vendor app on the device. */
public abstract class ShareTestBase extends SdkTestBase {

    /** The listener a host hands to share: keeps its answer. */
    protected static class Answer implements IResponseUIListener {
        volatile int answers;
        volatile boolean succeeded;
        volatile JSONObject data;
        volatile int code;

        @Override
        public void onSuccess(JSONObject result) {
            data = result;
            succeeded = true;
            answers++;
        }

        @Override
        public void onFail(int errCode, String errMsg) {
            code = errCode;
            answers++;
        }

        /**
         * Waits for the answer, which must come exactly once: the failure code, or on success the
         * answer's "ret" (-4000) when it has one, else 0.
         */
        int await() throws Exception {
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return answers > 0;
                }
            });
            assertEquals("answers", 1, answers);
            if (!succeeded) {
                return code;
            }
            return data == null ? 0 : data.optInt("ret", 0);
        }
    }

    /** A host activity that hands its activity results to the share factory, as the SDK asks. */
    public static class HostActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            ShareManagerFactory.onActivityResultData(requestCode, resultCode, data, null);
        }
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static HostActivity host() {
        return Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    protected static IShareManager manager(String appid, String appKey, ShareManagerFactory.ProviderType type) {
        AppidObject ids = new AppidObject();
        ids.appid = appid;
        ids.appKey = appKey;
        IShareManager manager = ShareManagerFactory.getInstance(app()).createShareManager(ids, type);
        assertNotNull(manager);
        return manager;
    }

    /** Puts a vendor app on the device, as its "installed" checks see it. */
    protected static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    protected static void offline() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}

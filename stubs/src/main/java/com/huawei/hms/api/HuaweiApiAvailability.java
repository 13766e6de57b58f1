/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * Tells whether a connection error can be fixed by the user. The stand-in has no screen that
 * installs or updates HMS, so it reports no error as user-resolvable and the caller fails at once;
 * resolveError, which would open that screen, finds none.
 */
package com.huawei.hms.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;

public class HuaweiApiAvailability {

    private static final HuaweiApiAvailability sInstance = new HuaweiApiAvailability();

    private HuaweiApiAvailability() {
    }

    public static HuaweiApiAvailability getInstance() {
        return sInstance;
    }

    public boolean isUserResolvableError(int errorCode) {
        // SUCCESS needs no resolving, and the stand-in can resolve nothing else.
        return false;
    }

    /** Would open the screen that resolves the error, for a result under requestCode; there is none. */
    public void resolveError(Activity activity, int errorCode, int requestCode) {
        throw new ActivityNotFoundException("no HMS screen resolves error " + errorCode);
    }
}

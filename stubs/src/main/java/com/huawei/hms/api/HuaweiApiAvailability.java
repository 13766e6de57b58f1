/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * Tells whether a connection error can be fixed by the user. A missing HMS app (SERVICE_MISSING)
 * is user-resolvable: resolveError opens the HMS screen that installs it (action
 * com.huawei.hms.action.RESOLVE_ERROR, package com.huawei.hwid) for a result under requestCode;
 * that screen answers RESULT_OK with the int extra "intent.extra.RESULT" (0 when resolved, 13 when
 * the user cancelled). Where no such screen exists, startActivityForResult throws
 * ActivityNotFoundException.
 */
package com.huawei.hms.api;

import android.app.Activity;
import android.content.Intent;

public class HuaweiApiAvailability {

    /** Action of the HMS screen that resolves a connection error. */
    private static final String ACTION_RESOLVE_ERROR = "com.huawei.hms.action.RESOLVE_ERROR";

    private static final HuaweiApiAvailability sInstance = new HuaweiApiAvailability();

    private HuaweiApiAvailability() {
    }

    public static HuaweiApiAvailability getInstance() {
        return sInstance;
    }

    public boolean isUserResolvableError(int errorCode) {
        // SUCCESS needs no resolving; the user can install HMS when it is missing.
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /** Opens the screen that resolves the error, for a result under requestCode. */
    public void resolveError(Activity activity, int errorCode, int requestCode) {
        Intent intent = new Intent(ACTION_RESOLVE_ERROR);
        intent.setPackage("com.huawei.hwid");
        intent.putExtra("errorCode", errorCode);
        activity.startActivityForResult(intent, requestCode);
    }
}

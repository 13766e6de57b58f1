package com.evrovan.passportsdk.permission.source;

import android.content.Context;
import android.content.Intent;

/**
 * Where a permission request runs: what starts RequestActivity and answers the rationale question.
 */
public abstract class PermissionSource {

    public abstract Context getContext();

    public abstract void startActivity(Intent intent);

    /**
     * True when the system would show an explanation for this permission, i.e. it was denied
     * before without "don't ask again".
     */
    public abstract boolean shouldShowRationale(String permission);
}

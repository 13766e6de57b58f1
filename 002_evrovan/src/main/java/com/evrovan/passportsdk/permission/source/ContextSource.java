package com.evrovan.passportsdk.permission.source;

import android.content.Context;
import android.content.Intent;

/**
 * A Context that is not an Activity as the source: screens are started in a new task. It can't
 * ask about rationale, so it answers false, and a denial is treated as "don't ask again".
 */
public class ContextSource extends PermissionSource {

    private Context context;

    public ContextSource(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean shouldShowRationale(String permission) {
        return false;
    }
}

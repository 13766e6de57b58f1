/*
 * Stand-in for the Sohu SNS share SDK (com.sohu.snssharesdk), which can't be had here.
 * Receives the share result broadcast (action com.sohu.snssharesdk.ACTION_SHARE, int extra
 * "status") and hands the status to the listener of the share in progress. The app registers it
 * while a share runs.
 */
package com.sohu.snssharesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SNSBroadCastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !SnsShareUtil.ACTION_SHARE.equals(intent.getAction())) {
            return;
        }
        SnsShareUtil.dispatchResult(intent.getIntExtra(SnsShareUtil.EXTRA_STATUS, SnsShareUtil.SHARE_FAIL));
    }
}

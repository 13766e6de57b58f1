/*
 * Stand-in for the Sohu SNS share SDK (com.sohu.snssharesdk), which can't be had here.
 * Receives the status of a share (SnsShareUtil.SHARE_SUCCESS and the other SHARE_ codes).
 */
package com.sohu.snssharesdk;

public interface SnsShareListener {

    void onShareResponse(int status);
}

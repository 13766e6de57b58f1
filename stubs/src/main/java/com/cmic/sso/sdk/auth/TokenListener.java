/*
 * Stand-in for the China Mobile one-tap login SDK (com.cmic.sso.sdk), which can't be had here.
 * Receives the answer of AuthnHelper.loginAuth / getPhoneInfo as JSON (resultCode 103000 = ok).
 */
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {

    void onGetTokenComplete(JSONObject json);
}

/*
 * Stand-in for the Nubia account OAuth SDK (cn.nubia), which can't be had here.
 * The answer of an authorization: the authorization code and the state that was sent.
 */
package cn.nubia.oauthsdk;

public class OAuthToken {

    private final String mCode;
    private final String mState;

    public OAuthToken(String code, String state) {
        mCode = code;
        mState = state;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return "OAuthToken{code=" + mCode + ", state=" + mState + "}";
    }
}

/*
 * Stand-in for the Nubia account OAuth SDK (cn.nubia), which can't be had here.
 * An authorization error: its type (a numeric code as text) and a description.
 */
package cn.nubia.oauthsdk;

public class OAuthError {

    private final String mErrorType;
    private final String mErrorDescription;

    public OAuthError(String errorType, String errorDescription) {
        mErrorType = errorType;
        mErrorDescription = errorDescription;
    }

    public String getErrorType() {
        return mErrorType;
    }

    public String getErrorDescription() {
        return mErrorDescription;
    }
}

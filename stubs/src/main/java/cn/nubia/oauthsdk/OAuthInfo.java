/*
 * Stand-in for the Nubia account OAuth SDK (cn.nubia), which can't be had here.
 * What the app asks Nubia for: client id and key, redirect URI, response type ("code"), scope,
 * state, and whether to skip the confirmation screen.
 */
package cn.nubia.oauthsdk;

public class OAuthInfo {

    private final String mClientId;
    private final String mClientKey;
    private final String mRedirectUri;
    private final String mResponseType;
    private final String mState;

    private OAuthInfo(Builder builder) {
        mClientId = builder.mClientId;
        mClientKey = builder.mClientKey;
        mRedirectUri = builder.mRedirectUri;
        mResponseType = builder.mResponseType;
        mState = builder.mState;
    }

    public String getClientId() {
        return mClientId;
    }

    public String getClientKey() {
        return mClientKey;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public String getResponseType() {
        return mResponseType;
    }

    public String getState() {
        return mState;
    }

    public static class Builder {
        private String mClientId;
        private String mClientKey;
        private String mRedirectUri;
        private String mResponseType;
        private String mScope;
        private String mState;
        private boolean mSkipConfirm;

        public Builder setClientId(String clientId) {
            mClientId = clientId;
            return this;
        }

        public Builder setClientKey(String clientKey) {
            mClientKey = clientKey;
            return this;
        }

        public Builder setRedirectUri(String redirectUri) {
            mRedirectUri = redirectUri;
            return this;
        }

        public Builder setResponseType(String responseType) {
            mResponseType = responseType;
            return this;
        }

        public Builder setScope(String scope) {
            mScope = scope;
            return this;
        }

        public Builder setState(String state) {
            mState = state;
            return this;
        }

        public Builder setSkipConfirm(boolean skipConfirm) {
            mSkipConfirm = skipConfirm;
            return this;
        }

        public OAuthInfo build() {
            return new OAuthInfo(this);
        }
    }
}

/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * Options of the Huawei ID sign-in service. The stand-in offers only the default ones.
 */
package com.huawei.hms.support.api.hwid;

public class HuaweiIdSignInOptions {

    public static final HuaweiIdSignInOptions DEFAULT_SIGN_IN = new HuaweiIdSignInOptions();

    private HuaweiIdSignInOptions() {
    }

    public static class Builder {

        public Builder(HuaweiIdSignInOptions options) {
        }

        public HuaweiIdSignInOptions build() {
            return new HuaweiIdSignInOptions();
        }
    }
}

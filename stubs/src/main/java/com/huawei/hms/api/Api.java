/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * Names an HMS service that a HuaweiApiClient is built with, e.g. HuaweiId.SIGN_IN_API; O is the
 * type of the options that go with it.
 */
package com.huawei.hms.api;

public class Api<O> {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}

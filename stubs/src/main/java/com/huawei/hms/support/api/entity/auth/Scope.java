/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * An authorization scope that a HuaweiApiClient asks the user for.
 */
package com.huawei.hms.support.api.entity.auth;

public class Scope {

    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && mScopeUri.equals(((Scope) o).mScopeUri);
    }

    @Override
    public int hashCode() {
        return mScopeUri.hashCode();
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}

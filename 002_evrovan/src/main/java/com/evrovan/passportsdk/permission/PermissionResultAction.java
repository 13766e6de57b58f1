/*
 * A single-method consumer of a request result, here the granted or denied permission list.
 */
package com.evrovan.passportsdk.permission;

public interface PermissionResultAction<T> {
    void accept(T t);
}

/*
 * A no-argument action that callers pass as the permitted or denied step of a request.
 */
package com.evrovan.passportsdk.permission;

public interface PermissionAction {
    void execute();
}

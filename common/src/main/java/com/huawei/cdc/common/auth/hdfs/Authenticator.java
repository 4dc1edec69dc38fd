/*
 * Extends PrivilegedExecutor with per-user proxy executors, an authentication check and
 * credential-refresh startup.
 */
package com.huawei.cdc.common.auth.hdfs;

public interface Authenticator extends PrivilegedExecutor {
    PrivilegedExecutor proxyAs(String username);
    boolean isAuthenticated();
    void startCredentialRefresher();
}

package com.huawei.cdc.common.auth.hdfs;

import java.io.IOException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

/**
 * Builds the executor that runs HDFS actions as the logged-in user: the Kerberos principal from
 * its keytab, or the process user when Kerberos is off.
 */
public final class AuthUtil {

    private AuthUtil() {
    }

    public static Authenticator getAuthenticator(String principal, String keytab, boolean kerberos) throws IOException {
        UserGroupInformation ugi;
        try {
            ugi = kerberos
                    ? UserGroupInformation.loginUserFromKeytabAndReturnUGI(principal, keytab)
                    : UserGroupInformation.getCurrentUser();
        } catch (IOException e) {
            throw new IOException("Auth Error: " + e.getMessage(), e);
        }
        return new UgiAuthenticator(ugi, kerberos);
    }

    private static final class UgiAuthenticator implements Authenticator {
        private final UserGroupInformation ugi;
        private final boolean kerberos;

        UgiAuthenticator(UserGroupInformation ugi, boolean kerberos) {
            this.ugi = ugi;
            this.kerberos = kerberos;
        }

        @Override
        public <T> T execute(PrivilegedExceptionAction<T> action) throws Exception {
            return ugi.doAs(action);
        }

        @Override
        public <T> T execute(PrivilegedAction<T> action) {
            return ugi.doAs(action);
        }

        @Override
        public PrivilegedExecutor proxyAs(String username) {
            return new UgiAuthenticator(UserGroupInformation.createProxyUser(username, ugi), kerberos);
        }

        @Override
        public boolean isAuthenticated() {
            UserGroupInformation realUgi = ugi.getRealUser() == null ? ugi : ugi.getRealUser();
            return !kerberos || realUgi.hasKerberosCredentials();
        }

        @Override
        public void startCredentialRefresher() {
            if (kerberos) {
                try {
                    ugi.checkTGTAndReloginFromKeytab();
                } catch (IOException e) {
                    throw new IllegalStateException("Auth Error: " + e.getMessage(), e);
                }
            }
        }
    }
}

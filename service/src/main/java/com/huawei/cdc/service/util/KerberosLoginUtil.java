/*
 * Performs Kerberos logins through JAAS, with either a keytab or a user name and password,
 * building each login configuration in code instead of reading a JAAS file. The two boolean
 * methods only test the credentials: the private doLogin logs the subject out again before
 * returning, and any LoginException becomes false. The public doLogin with a keytab instead
 * returns the LoginContext still logged in. Both configuration classes copy the shared
 * BASIC_JAAS_OPTIONS into their own options when they are first loaded, so the debug flag is taken
 * from the environment once.
 */
package com.huawei.cdc.service.util;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosLoginUtil {
    private static final Logger LOG = LoggerFactory.getLogger(KerberosLoginUtil.class);

    private static final String KERBEROS_LOGIN_MODULE_NAME = "com.sun.security.auth.module.Krb5LoginModule";

    private static final String PWD_CONFIG_NAME = "use_passwd";

    private static final String KEYTAB_KERBEROS_CONFIG_NAME = "use_kerberos_keytab";

    /**
     * Options common to both login modes; it holds at most the debug flag, which the static block
     * below fills.
     */
    private static final Map<String, String> BASIC_JAAS_OPTIONS = new HashMap<>();


    static {
        // An unset variable, or any value other than "true" in any letter case, leaves the shared
        // options empty.
        String jaasEnvVar = System.getenv("HADOOP_JAAS_DEBUG");
        if (jaasEnvVar != null && "true".equalsIgnoreCase(jaasEnvVar)) {
            BASIC_JAAS_OPTIONS.put("debug", "true");
        }
    }

    public static boolean loginFromKeytab(String userName, String keytabPath) {
        if (null == userName || null == keytabPath) {
            return false;
        }
        Configuration loginConf = new LoginConfigurationKeytab(userName, keytabPath);
        try {
            LOG.info("User account login with keytab. User : {}", userName);
            // No callback handler is passed because the keytab entry sets doNotPrompt, so the key
            // must come from the keytab file rather than from prompted input.
            doLogin(KEYTAB_KERBEROS_CONFIG_NAME, null, loginConf);
            LOG.info("Login successfully.");
            return true;
        } catch (LoginException e) {
            LOG.info("Login failed.");
            return false;
        }
    }

    public static boolean loginFromPwd(String userName, String pwd) {
        if (null == userName || null == pwd) {
            return false;
        }
        Configuration loginConf = new LoginConfigurationPwd();
        try {
            LOG.info("User account login with password. User : {}", userName);
            doLogin(PWD_CONFIG_NAME, getUsernamePasswordHandler(userName, pwd), loginConf);
            LOG.info("Login successfully.");
            return true;
        } catch (LoginException e) {
            LOG.info("Login failed.");
            return false;
        }
    }

    /**
     * The name selects the entry from the given configuration; each configuration class below
     * returns an entry only for its own constant name.
     */
    private static void doLogin(String name, CallbackHandler callbackHandler,
                                Configuration config) throws LoginException {
        LoginContext login = null;
        try {
            login = new LoginContext(name, new Subject(), callbackHandler, config);
            login.login();
        } finally {
            if (null != login) {
                try {
                    login.logout();
                } catch (LoginException ignored) {
                }
            }
        }
    }

    /**
     * Unlike the boolean methods, this returns the LoginContext still logged in, so the caller
     * owns the logout; it returns null when either argument is null and lets the LoginException
     * from a failed login propagate.
     */
    public static LoginContext doLogin(String userName, String keytabPath) throws LoginException {
        LoginContext login = null;
        if (null == userName || null == keytabPath) {
            return login;
        }

        Configuration loginConf = new LoginConfigurationKeytab(userName, keytabPath);
        login = new LoginContext(
                KEYTAB_KERBEROS_CONFIG_NAME,
                new Subject(),
                null,
                loginConf
        );
        login.login();
        return login;
    }

    private static CallbackHandler getUsernamePasswordHandler(final String username, final String password) {
        CallbackHandler handler = new CallbackHandler() {
            @Override
            public void handle(Callback[] callback) {
                // Only name and password callbacks are answered; any other callback type is logged
                // and left unanswered rather than raising an exception.
                for (int i = 0; i < callback.length; i++) {
                    if (callback[i] instanceof NameCallback) {
                        NameCallback nameCallback = (NameCallback) callback[i];
                        nameCallback.setName(username);
                    } else if (callback[i] instanceof PasswordCallback) {
                        PasswordCallback passCallback = (PasswordCallback) callback[i];
                        passCallback.setPassword(password.toCharArray());
                    } else {
                        LOG.error("Unsupported Callback: " + callback[i].getClass().getName());
                    }
                }
            }
        };
        return handler;
    }

    private static class LoginConfigurationPwd extends Configuration {

        private static final Map<String, String> PWD_KERBEROS_OPTIONS = new HashMap<>();

        private static final AppConfigurationEntry PWD_KERBEROS_LOGIN = new AppConfigurationEntry(
                KERBEROS_LOGIN_MODULE_NAME,
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                PWD_KERBEROS_OPTIONS
        );

        private static final AppConfigurationEntry[] SIMPLE_CONF = new AppConfigurationEntry[]{PWD_KERBEROS_LOGIN};

        static {
            // With useKeyTab and useTicketCache both false, the callback handler is the only
            // source of the principal and password.
            PWD_KERBEROS_OPTIONS.put("useKeyTab", "false");
            PWD_KERBEROS_OPTIONS.put("storeKey", "true");
            PWD_KERBEROS_OPTIONS.put("refreshKrb5Config", "true");
            PWD_KERBEROS_OPTIONS.putAll(BASIC_JAAS_OPTIONS);
            PWD_KERBEROS_OPTIONS.put("useTicketCache", "false");
        }

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
            // Returns the password entry only for the use_passwd name; any other application name
            // gets an empty array.
            if (PWD_CONFIG_NAME.equals(appName)) {
                return SIMPLE_CONF;
            } else {
                return new AppConfigurationEntry[0];
            }
        }
    }

    private static class LoginConfigurationKeytab extends Configuration {
        /**
         * Principal and keytab path for this instance; they are set only on the per-lookup copy of
         * the options, never on the shared static map.
         */
        private String user = null;
        private String keytab = null;

        LoginConfigurationKeytab(String user, String keytab) {
            this.user = user;
            this.keytab = keytab;
        }

        private static final Map<String, String> KEYTAB_KERBEROS_OPTIONS = new HashMap<>();

        private static final AppConfigurationEntry KEYTAB_KERBEROS_LOGIN = new AppConfigurationEntry(
                KERBEROS_LOGIN_MODULE_NAME,
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                KEYTAB_KERBEROS_OPTIONS
        );

        private static final AppConfigurationEntry[] KEYTAB_KERBEROS_CONF = new AppConfigurationEntry[]{KEYTAB_KERBEROS_LOGIN};

        static {
            // doNotPrompt keeps the module from asking the callback handler for input, which suits
            // keytab logins where the handler is null.
            KEYTAB_KERBEROS_OPTIONS.put("doNotPrompt", "true");
            KEYTAB_KERBEROS_OPTIONS.put("useKeyTab", "true");
            KEYTAB_KERBEROS_OPTIONS.put("storeKey", "true");
            KEYTAB_KERBEROS_OPTIONS.put("refreshKrb5Config", "true");
            KEYTAB_KERBEROS_OPTIONS.putAll(BASIC_JAAS_OPTIONS);
        }

        @Override
        public AppConfigurationEntry[] getAppConfigurationEntry(String appName) {
            if (KEYTAB_KERBEROS_CONFIG_NAME.equals(appName)) {
                // The options map is static and shared by all instances, so each lookup copies it
                // and sets keyTab and principal with this instance's values on the copy.
                Map<String, String> options = new HashMap<>(KEYTAB_KERBEROS_OPTIONS);
                options.put("keyTab", this.keytab);
                options.put("principal", this.user);
                return new AppConfigurationEntry[]{new AppConfigurationEntry(
                        KERBEROS_LOGIN_MODULE_NAME,
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                        options
                )};
            } else {
                return new AppConfigurationEntry[0];
            }
        }
    }
}

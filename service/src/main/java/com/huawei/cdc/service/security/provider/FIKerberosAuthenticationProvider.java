/*
 * Authenticates a username and credential through a Kerberos login instead of comparing against
 * stored user data. A credential of up to 64 characters is used as a password. A longer one is
 * Base64-decoded into a uniquely named temporary keytab file, used for a keytab login, and deleted
 * afterwards. Any failure becomes a BasicAuthenticationException. On success a User with no
 * authorities is returned for the base provider to build the authenticated token.
 */
package com.huawei.cdc.service.security.provider;

import com.huawei.cdc.service.security.exception.BasicAuthenticationException;
import com.huawei.cdc.service.util.KerberosLoginUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;

public class FIKerberosAuthenticationProvider extends AbstractUserDetailsAuthenticationProvider {
    private static final Logger LOG = LoggerFactory.getLogger(FIKerberosAuthenticationProvider.class);

    /**
     * The temporary keytab directory sits under the directory named by the BIGDATA_TMP environment
     * variable, which is read once when the class loads.
     */
    private static final String KEYTAB_LOGIN_TEMP_FOLDER = System.getenv("BIGDATA_TMP") + "/temp/login";

    private static final String TMP_KEYTAB_FILE = "cdl-tmp.keytab";

    private static final String LOGIN_TYPE_KEYTAB = "keytab";

    private static final String LOGIN_TYPE_PWD = "password";

    /**
     * This is the length that picks the login route: a 64-character credential is treated as a
     * password, and a 65-character one as Base64 keytab content.
     */
    private static final int PASSWORD_MAX_LENGTH = 64;

    private static final String USERNAME_AUTH_NULL = "The parameter username or authentication cannot be null.";

    private static final String KEYTAB_SAVE_ERROR_MSG = "Can not parse the keytab file from credential.";

    private static final String LOGIN_ERROR_MSG = "Login failed using {0}.";

    /**
     * The base provider calls this after retrieveUser. Since the Kerberos login there is the real
     * check, nothing further is verified.
     */
    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails,
                                                  UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken)
        throws AuthenticationException {
        // deliberately empty.
    }

    @Override
    protected UserDetails retrieveUser(String username,
                                       UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken)
        throws AuthenticationException {
        // log login message here for operations and tracking.
        LOG.info("New login user enter, username={}", username);
        // validate input parameters.
        if (null == username || null == usernamePasswordAuthenticationToken) {
            LOG.error(USERNAME_AUTH_NULL);
            // Rejects the request before the credential is read.
            throw new BasicAuthenticationException(USERNAME_AUTH_NULL);
        }

        // read credential; longer values are base64 keytab content
        String credentials = (String) usernamePasswordAuthenticationToken.getCredentials();
        if (credentials.length() > PASSWORD_MAX_LENGTH) {
            String keytabPath = null;
            try {
                keytabPath = getKeytabPath(credentials);
            } catch (IOException e) {
                LOG.error(KEYTAB_SAVE_ERROR_MSG);
                throw new BasicAuthenticationException(KEYTAB_SAVE_ERROR_MSG);
            }
            boolean loggedIn;
            // The finally block deletes the decoded keytab whether the login returned true,
            // returned false or threw, so the file does not stay on disk.
            try {
                loggedIn = KerberosLoginUtil.loginFromKeytab(username, keytabPath);
            } finally {
                if (!new File(keytabPath).delete()) {
                    LOG.error("Delete keytab file failed.");
                }
            }
            // A false result is turned into an authentication failure that names the keytab route.
            if (!loggedIn) {
                String errMsg = MessageFormat.format(LOGIN_ERROR_MSG, LOGIN_TYPE_KEYTAB);
                logger.error(errMsg);
                throw new BasicAuthenticationException(errMsg);
            }
        } else {
            // Shorter credentials go straight to a password login, and no file is written.
            if (!KerberosLoginUtil.loginFromPwd(username, credentials)) {
                String errMsg = MessageFormat.format(LOGIN_ERROR_MSG, LOGIN_TYPE_PWD);
                logger.error(errMsg);
                throw new BasicAuthenticationException(errMsg);
            }
        }
        // The user carries the original credential and an empty authority list.
        return new User(username, credentials, new ArrayList<>());
    }

    /**
     * If user login from keytab, save keytab file with base64 decoding
     * from credentails.
     */
    private String getKeytabPath(String credentails) throws IOException {
        // Creates the temporary folder on demand. A failed mkdirs is only logged, and
        // createTempFile below then throws an IOException for the missing directory, which
        // retrieveUser maps to a BasicAuthenticationException.
        File loginPath = new File(KEYTAB_LOGIN_TEMP_FOLDER);
        if (!loginPath.exists()) {
            if (!loginPath.mkdirs()) {
                LOG.error("Create login path dir failed.");
            }
        }
        Base64.Decoder decoder = Base64.getDecoder();
        // Content that is not valid Base64 makes decode throw IllegalArgumentException, which is
        // not an IOException and so leaves retrieveUser unconverted.
        byte[] decodeMsg = decoder.decode(credentails);
        // Files.createTempFile gives each call its own random name between the "cdl-tmp" prefix
        // and the ".keytab" suffix, so concurrent logins never share a file.
        File keytabFile = Files.createTempFile(loginPath.toPath(), "cdl-tmp", ".keytab").toFile();
        String keytabFilePath = keytabFile.getPath();
        try (FileOutputStream outputStream = new FileOutputStream(keytabFilePath)) {
            outputStream.write(decodeMsg);
            LOG.info("Finish saving the keytab file for CDL UI.");
        } catch (IOException e) {
            logger.error(e);
            // A partially written file is removed before the exception is rethrown for the caller
            // to convert.
            if (!keytabFile.delete()) {
                LOG.error("Delete keytab file failed.");
            }
            throw e;
        }
        return keytabFilePath;
    }
}

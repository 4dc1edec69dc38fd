package com.huawei.cdc.service.security.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * Raised when the credential of an HTTP Basic request cannot be used for a Kerberos login.
 */
public class BasicAuthenticationException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public BasicAuthenticationException(String msg) {
        super(msg);
    }
}

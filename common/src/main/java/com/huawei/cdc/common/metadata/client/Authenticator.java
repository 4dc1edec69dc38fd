package com.huawei.cdc.common.metadata.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;

/**
 * Client filter that signs each call to the CDL REST service in with HTTP Basic credentials:
 * the principal and its base64 keytab content, which the service's Kerberos provider checks.
 */
public class Authenticator implements ClientRequestFilter {

    private final String authorization;

    public Authenticator(String principal, String keyTabContent) {
        String credentials = principal + ":" + keyTabContent;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void filter(ClientRequestContext requestContext) {
        requestContext.getHeaders().putSingle(HttpHeaders.AUTHORIZATION, authorization);
    }
}

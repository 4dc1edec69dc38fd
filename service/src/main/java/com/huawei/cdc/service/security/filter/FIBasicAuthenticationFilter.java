package com.huawei.cdc.service.security.filter;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;

/**
 * HTTP Basic sign-in of API calls, applied to requests that carry a Basic Authorization header.
 * The credential after the first colon is a Kerberos password, a keytab path or base64 keytab
 * content; a failed sign-in goes to the entry point.
 */
public class FIBasicAuthenticationFilter extends BasicAuthenticationFilter implements FIAuthenticationFilter {

    public FIBasicAuthenticationFilter(AuthenticationManager authenticationManager,
        AuthenticationEntryPoint authenticationEntryPoint) {
        super(authenticationManager, authenticationEntryPoint);
    }

    @Override
    public boolean isApply(HttpServletRequest httpServletRequest) {
        return StringUtils.startsWithIgnoreCase(httpServletRequest.getHeader("Authorization"), "Basic ");
    }
}

/*
 * Narrows Spring's CAS ticket filter so that only browser traffic goes through CAS authentication.
 * Requests whose User-Agent starts with "Mozilla" get the normal CAS check, and every other
 * request is treated as an API call and passed on untouched.
 */
package com.huawei.cdc.service.security.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.cas.web.CasAuthenticationFilter;

public class CasAuthenticationFilterWrapper extends CasAuthenticationFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(CasAuthenticationFilterWrapper.class);

    private static final String HEADER_USER_AGENT = "User-Agent";

    private static final String BROWSER_AGENT_PREFIX = "Mozilla";

    @Override
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        // StringUtils.startsWith returns false for a null header, so a request without a
        // User-Agent falls into the API branch.
        if (StringUtils.startsWith(request.getHeader(HEADER_USER_AGENT), BROWSER_AGENT_PREFIX)) {
            LOGGER.debug("Request comes from " + BROWSER_AGENT_PREFIX + ", do cas filter.");
            return super.requiresAuthentication(request, response);
        }
        LOGGER.info("Request comes from API call, skip cas filter.");
        // Returning false makes the CAS filter skip ticket processing and hand the request to the
        // rest of the chain.
        return false;
    }
}

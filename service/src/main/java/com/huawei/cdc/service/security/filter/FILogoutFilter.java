/*
 * Spring's logout filter whose success URL is rewritten once, at construction, when it contains a
 * bracketed IPv6 host. In that case the service parameter after "cas/logout?service=" is
 * URL-encoded so the nested URL survives as a single query value. Everything else about logout is
 * left to the parent filter and the given handlers.
 */
package com.huawei.cdc.service.security.filter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.authentication.logout.LogoutFilter;
import org.springframework.security.web.authentication.logout.LogoutHandler;

public class FILogoutFilter extends LogoutFilter {
    private static final Logger LOG = LoggerFactory.getLogger(FILogoutFilter.class);

    private static final String SEARCH_STR = "://[";

    private static final String SEPERATOR = "cas/logout?service=";

    public FILogoutFilter(String logoutSuccessUrl, LogoutHandler... handlers) {
        // init is static because it has to compute the argument before the superclass constructor
        // runs.
        super(init(logoutSuccessUrl), handlers);
    }

    private static String init(String logoutSuccessUrl) {
        // Only URLs containing "://[" are rewritten, and other URLs pass through unchanged.
        if (StringUtils.contains(logoutSuccessUrl, SEARCH_STR)) {
            // Encode URL, handle IPV6 url
            String[] urlParts = StringUtils.splitByWholeSeparator(logoutSuccessUrl, SEPERATOR);
            if (urlParts.length == 2) {
                try {
                    logoutSuccessUrl = urlParts[0] + SEPERATOR +
                            URLEncoder.encode(urlParts[1], StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    // On failure, logoutSuccessUrl was never reassigned, so the original URL is
                    // returned.
                    LOG.error("Encoding url {} failed with UTF-8.", logoutSuccessUrl);
                }
            }
        }

        return logoutSuccessUrl;
    }
}

/*
 * A servlet filter that sends requests for the CAS login path or the error path back to a
 * configured service URL and passes all other requests through. The service URL is injected with
 * setServiceUrl and is rewritten on each redirect by replacing the CAS login path with the root
 * path.
 */
package com.huawei.cdc.service.security.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CasRequestWrapper implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(CasRequestWrapper.class);

    private static final String LOGIN_CAS_URL = "/login/cas";

    private static final String LOGIN_ERROR = "/error";

    private String serviceUrl;

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {
        final HttpServletRequest servletRequest = (HttpServletRequest) request;
        final HttpServletResponse servletResponse = (HttpServletResponse) response;
        // The match is an exact comparison against the whole request URI, so a path with a
        // trailing slash or a context prefix is not caught.
        if (servletRequest.getRequestURI() != null && (servletRequest.getRequestURI().equals(LOGIN_CAS_URL)
                || servletRequest.getRequestURI().equals(LOGIN_ERROR))) {
            LOGGER.debug("Request comes without ticket, try redirect to origin URL.");
            servletResponse.sendRedirect(this.serviceUrl.replace(LOGIN_CAS_URL, "/"));
        } else {
            chain.doFilter(request, response);
        }
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }
}

/*
 * A servlet filter that dispatches each request to the first delegate authentication filter whose
 * isApply accepts it, or else continues the normal chain. The delegates are copied once at
 * construction. Container lifecycle calls (init, destroy) are forwarded to every delegate in list
 * order, while doFilter reaches at most one delegate per request.
 */
package com.huawei.cdc.service.security.filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FIDelegationAuthenticationFilter implements Filter {
    private static final Logger LOG = LoggerFactory.getLogger(FIDelegationAuthenticationFilter.class);
    /**
     * The delegates are held in a private list, so later changes to the caller's collection do not
     * change which filters are consulted. The iteration order is the order of the collection that
     * was passed in.
     */
    private final Collection<FIAuthenticationFilter> filters = new ArrayList<>();

    /**
     * A null collection leaves the list empty, and then every request goes straight down the
     * filter chain.
     */
    public FIDelegationAuthenticationFilter(Collection<FIAuthenticationFilter> filters) {
        if (filters != null) {
            this.filters.addAll(filters);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        for (FIAuthenticationFilter filter : filters) {
            filter.init(filterConfig);
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
        throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        boolean handled = false;

        for (FIAuthenticationFilter filter : filters) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempt to apply authentication filter {}", filter.getClass().getName());
            }

            // The first delegate that applies wins, and delegates after it are not asked.
            if (filter.isApply(httpServletRequest)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Using authentication filter {} since it applies.", filter.getClass().getName());
                }

                // The delegate receives the outer chain, so continuing the chain or stopping the
                // request is up to it.
                filter.doFilter(servletRequest, servletResponse, filterChain);
                handled = true;
                return;
            } else {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Skip authentication by filter {}.", filter.getClass().getName());
                }
            }
        }

        // This point is reached only when no delegate applied, which includes the case of an empty
        // delegate list.
        if (!handled) {
            LOG.debug(
                    "No delegated filters applied while attempting to "
                            + "authenticate a user, continuing with the filter chain.");
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @Override
    public void destroy() {
        for (FIAuthenticationFilter filter : filters) {
            filter.destroy();
        }
    }
}

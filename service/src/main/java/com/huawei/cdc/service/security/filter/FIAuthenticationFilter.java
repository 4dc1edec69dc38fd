package com.huawei.cdc.service.security.filter;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

public interface FIAuthenticationFilter extends Filter {
    /**
     * Check if the request should be delegated to the filter.
     *
     * @param httpServletRequest the request.
     * @return true if the authentication should be applied, otherwise false.
     */
    boolean isApply(HttpServletRequest httpServletRequest);
}

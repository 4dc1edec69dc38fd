package com.huawei.cdc.service.security;

import com.huawei.cdc.service.models.CDLResource;
import com.huawei.cdc.service.models.Operation;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides whether the user of a request may run an operation on a resource.
 */
public interface IAuthorizer {

    boolean authorize(HttpServletRequest request, CDLResource resource, Operation operation);
}

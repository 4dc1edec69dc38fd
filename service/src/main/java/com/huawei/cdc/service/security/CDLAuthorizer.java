package com.huawei.cdc.service.security;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.service.models.CDLResource;
import com.huawei.cdc.service.models.Operation;
import com.huawei.cdc.service.util.RequestUtil;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Grants everything when CLUSTER_SECURITY is not true. Otherwise a user listed in cdl.admin.users
 * may do anything, the owner may do anything on the resources it created, and any signed-in user
 * may create a resource that has no owner yet.
 */
@Component
public class CDLAuthorizer implements IAuthorizer {

    private static final Logger LOG = LoggerFactory.getLogger(CDLAuthorizer.class);

    @Override
    public boolean authorize(HttpServletRequest request, CDLResource resource, Operation operation) {
        if (!CommonConfiguration.CLUSTER_SECURITY) {
            return true;
        }
        String user = RequestUtil.getUserName(request);
        if (StringUtils.isEmpty(user)) {
            LOG.warn("No signed-in user for {} on {} {}", operation, resource.getType(), resource.getName());
            return false;
        }
        boolean isAdmin = Arrays.stream(CommonConfiguration.CDL_ADMIN_USERS.split(","))
                .map(String::trim)
                .anyMatch(user::equals);
        boolean granted = isAdmin || (resource.getOwner() == null ? operation == Operation.CREATE
                || operation == Operation.UPLOAD : resource.getOwner().equals(user));
        if (!granted) {
            LOG.warn("User {} may not {} {} {}", user, operation, resource.getType(), resource.getName());
        }
        return granted;
    }
}

package com.huawei.cdc.service.models;

/**
 * Kinds of resource an authorization check is made for.
 */
public enum ResourceType {
    LINK,
    JOB,
    ENV,
    DRIVER
}

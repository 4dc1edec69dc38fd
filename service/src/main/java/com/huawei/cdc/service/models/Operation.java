package com.huawei.cdc.service.models;

/**
 * Operations an authorization check is made for.
 */
public enum Operation {
    CREATE,
    UPDATE,
    DELETE,
    GET,
    EXECUTE,
    UPLOAD
}

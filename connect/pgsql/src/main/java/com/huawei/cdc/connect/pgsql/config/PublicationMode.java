/*
 * Names the three accepted values of publication.autocreate.mode as string constants.
 */
package com.huawei.cdc.connect.pgsql.config;

/**
 * Final class that holds constants.
 */

public final class PublicationMode {
    public static final String ALL_TABLES = "all_tables";
    public static final String DISABLED = "disabled";
    public static final String FILTERED = "filtered";
}

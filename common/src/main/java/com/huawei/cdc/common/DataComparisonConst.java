/*
 * Collects string constants for data comparison: comparison modes, data store names, column type
 * names, hash settings, table name prefixes and connection property keys.
 */
package com.huawei.cdc.common;

public class DataComparisonConst {
    /**
     * These are comparison mode identifiers; DEFAULT_COMPARE_ALGORITHM is a separate name, not an
     * alias of any of the four modes above it.
     */
    public static final String COMPARE_BY_COLUMN_VALUE = "column_for_column";
    public static final String COMPARE_BY_ROW_KEY_HASH = "row_hash";
    public static final String COMPARE_BY_ROW_COUNT = "row_count";
    public static final String COMPARE_BY_CHECKSUM = "checksum";
    public static final String DEFAULT_COMPARE_ALGORITHM = "base_compare";

    public static final String ORACLE = "oracle";
    public static final String GAUSS_FOR_POSTGRES = "gaussforpostgres";
    /**
     * POSTGRES and POSTGRESQL differ in spelling and in case, so they are distinct values and
     * cannot be used in place of each other.
     */
    public static final String POSTGRES = "pgsql";
    public static final String POSTGRESQL = "POSTGRESQL";
    public static final String KAFKA = "kafka";
    public static final String HDFS = "hdfs";
    public static final String HUDI = "hudi";

    public static final String TYPE_NUMBER = "NUMBER";
    public static final String TYPE_INTEGER = "INTEGER";
    public static final String TYPE_INT = "INT";
    public static final String DBMS_CRYPTO = "DBMS_CRYPTO";
    public static final String MD5 = "MD5";

    public static final String HASH_COLUMN_NAME = "ROWHASH";

    public static final String MYSQL = "mysql";

    /**
     * Prefixes for generated table names, which tell managed tables from external ones for Hive
     * and for HDFS.
     */
    public static final String HIVE_MANAGED_TABLE_PREFIX = "managed_tbl_";
    public static final String HIVE_EXTERNAL_TABLE_PREFIX = "external_tbl_";
    public static final String HDFS_EXTERNAL_TABLE_PREFIX = "hdfs_external_tbl_";
    public static final String HDFS_MANAGED_TABLE_PREFIX = "hdfs_managed_tbl_";

    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String SID = "sid";
    public static final String USER = "user";
}

/*
 * Configuration key names, SQL text and JDBC URL prefixes shared by connection validation code.
 */
package com.huawei.cdc.service.util;

public interface ValidationConstants {
    String HOST = "host";
    String PORT = "port";
    String DATABASE = "database";
    String DATABASE_NAME = "database.name";
    String SCHEMA = "schema";
    String SID = "sid";
    String DB_NAME_ALIAS = "db.name.alias";
    String USER = "user";
    String PASS = "password";

    String ENDPOINT = "endpoint";
    String AK = "ak";
    String SK = "sk";
    String BUCKET = "bucket";

    String URL = "url";

    String BOOTSTRAP_SERVERS = "bootstrap.servers";
    /**
     * Oracle's one-row dual table makes this return the session user, a cheap way to test a login.
     */
    String ORACLE_SELECT_USER = "select user from dual";
    String FS_DEFAULT = "fs.defaultFS";
    String AUTH_PRINCIPAL = "auth.principal";
    String AUTH_KEYTAB_FILE = "auth.keytabFile";
    String AUTH_TYPE_SIMPLE = "simple";
    String AUTH_TYPE = "auth.type";
    String AUTH_ERROR = "Auth Error";
    /**
     * These are prefixes only, and the address part is appended after them.
     */
    String JDBC_ORACLE_THIN = "jdbc:oracle:thin:@";
    String JDBC_POSTGRESQL = "jdbc:postgresql://";

    String SECURITY_PROTOCOL_SASL_SSL = "SASL_SSL";

    String KERBEROS_DOMAIN_NAME = "kerberos.domain.name";

    String DB_DRIVER_FILE_NAME = "db.driver.file.name";
    String STORAGE_TYPE = "storage.type";

    /**
     * Returns a single boolean row, and SCHEMA_NAME is the exact token to replace with the schema
     * before running it.
     */
    String SQL_QUERY_PG =
        "select exists (select nspname from pg_namespace where nspname = '$SCHEMANAME')";
    String SCHEMA_NAME = "$SCHEMANAME";
}

/*
 * Prepares a local PostgreSQL metadata database for tests: the database and its login role are
 * created and the schema loaded once per JVM, and all public tables are emptied before each test.
 * Subclasses open connections through metadataDb.
 */
package com.huawei.cdc.metadata;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Gives each test an empty metadata database. The first test of the run creates the user and the
 * database named in src/test/conf/config.properties through the postgres superuser and loads
 * schema/postgresql.sql into it; every test then starts from empty tables.
 */
public abstract class MetadataTestBase {

    /**
     * Setup connects as the postgres superuser to the default database with an empty password.
     */
    private static final String ADMIN_URL = "jdbc:postgresql://127.0.0.1:5432/postgres";
    private static final String ADMIN_USER = "postgres";
    private static final String DB = "meta_cdl_test";
    private static final String USER = "meta_cdl";
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/" + DB;
    private static boolean created;

    @BeforeClass
    public static void createDatabase() throws Exception {
        if (created) {
            return;
        }
        try (Connection admin = DriverManager.getConnection(ADMIN_URL, ADMIN_USER, "");
                Statement st = admin.createStatement()) {
            // FORCE ends open sessions so the drop also succeeds while a connection is still left
            // over.
            st.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
            // The role survives between runs, so an existing role raises duplicate_object, which
            // the block ignores.
            st.execute("DO $$ BEGIN CREATE ROLE " + USER + " LOGIN PASSWORD 'meta_cdl_pwd'; "
                    + "EXCEPTION WHEN duplicate_object THEN NULL; END $$");
            st.execute("CREATE DATABASE " + DB + " OWNER " + USER);
        }
        String schema;
        // The script is read from the test classpath; a missing resource gives a null stream and
        // fails on readAllBytes.
        try (InputStream in = MetadataTestBase.class.getResourceAsStream("/schema/postgresql.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection db = metadataDb(); Statement st = db.createStatement()) {
            // The whole script goes to the server as one statement string.
            st.execute(schema);
        }
        // Set only after the schema loads, so a failed setup is tried again by the next test
        // class.
        created = true;
    }

    @Before
    public void emptyTables() throws SQLException {
        try (Connection db = metadataDb(); Statement st = db.createStatement()) {
            // Loops over every public table and truncates it with RESTART IDENTITY, so generated
            // ids start over for each test.
            st.execute("DO $$ DECLARE t text; BEGIN FOR t IN SELECT tablename FROM pg_tables "
                    + "WHERE schemaname = 'public' LOOP EXECUTE 'TRUNCATE ' || t || ' RESTART IDENTITY'; "
                    + "END LOOP; END $$");
        }
    }

    protected static Connection metadataDb() throws SQLException {
        return DriverManager.getConnection(URL, USER, "meta_cdl_pwd");
    }
}

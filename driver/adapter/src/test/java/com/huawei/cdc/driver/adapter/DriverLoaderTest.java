/*
 * Runs the driver loader against a local PostgreSQL on port 5432 with the pgjdbc jar taken from
 * the test classpath, once through main with good credentials and once through validateConnection
 * with a bad password. The first test captures standard output and looks for schema names in it.
 * The second expects an SQLException whose message names the pgsql validation. Both calls pass the
 * same six arguments, and only the last one changes between them.
 */
package com.huawei.cdc.driver.adapter;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.File;
import java.sql.SQLException;

import org.junit.Test;

/**
 * D1: DriverLoader checks a PostgreSQL login through the pgjdbc jar (user cdl, made by bin/setup-db.sh).
 */
public class DriverLoaderTest {

    /**
     * Resolves the file path of the jar or class directory that holds org.postgresql.Driver, so
     * the loader gets the same driver the tests compile against.
     */
    private static final String JAR = new File(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();

    @Test
    public void goodLoginListsTheSchemas() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Swaps in an autoflushing stream so everything main prints lands in the buffer; the
        // finally restores the console stream even when main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            DriverLoader.main(new String[] {JAR, "127.0.0.1", "5432", "cdl", "cdl", "cdl"});
        } finally {
            System.setOut(out);
        }
        // Both schemas exist in a default PostgreSQL database, so finding them shows that the
        // login worked and the schema list was printed.
        assertTrue(printed.toString().contains("information_schema"));
        assertTrue(printed.toString().contains("public"));
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        try {
            DriverLoader.validateConnection(new String[] {JAR, "127.0.0.1", "5432", "cdl", "cdl", "wrong"});
            fail("a wrong password must fail the validation");
        } catch (SQLException e) {
            assertTrue(e.getMessage().contains("Validation of pgsql"));
        }
    }
}

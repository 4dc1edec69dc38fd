/*
 * Exercises ConnectionManagement on the test metadata database from MetadataTestBase. One test
 * inserts a link and checks lookup by name, decryption on read, masking for display, and
 * encryption at rest by reading the raw column over JDBC. The other inserts five pgsql links and
 * one mysql link, then checks paging by type and filtering by name.
 */
package com.huawei.cdc.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.cdc.metadata.connection.ConnectionManagement;
import com.huawei.cdc.metadata.models.CdcConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import org.junit.Test;

/**
 * Links: the lookup by name the jobs start from, and the list paged by type.
 */
public class ConnectionManagementTest extends MetadataTestBase {

    /**
     * Link JSON in the inputs form the entity expects, with a password value the first test
     * searches for after encryption.
     */
    private static final String PROPS = "{\"inputs\":[{\"name\":\"host\",\"value\":\"127.0.0.1\"},"
            + "{\"name\":\"password\",\"value\":\"secret\"}]}";

    private static CdcConnection link(String name, String type) {
        CdcConnection link = new CdcConnection();
        link.setName(name);
        link.setType(type);
        link.setEnable("true");
        // setProperties encrypts at this point, so the entity already holds ciphertext before the
        // insert.
        link.setProperties(PROPS);
        return link;
    }

    @Test
    public void linkByNameKeepsItsPasswordEncrypted() throws Exception {
        try (ConnectionManagement links = new ConnectionManagement()) {
            links.insert(link("src", "mysql"));
            CdcConnection found = links.getConnection("src");
            assertEquals("mysql", found.getType());
            assertTrue(found.getProperties().contains("\"secret\""));
            assertTrue(found.getEncryptedProperties().contains("********"));
            // An unknown name yields null rather than an exception.
            assertNull(links.getConnection("missing"));
        }
        // Plain JDBC bypasses the decrypting getter, so the check sees the stored text.
        try (Connection db = metadataDb();
                ResultSet stored = db.createStatement().executeQuery("select properties from cdc_connection")) {
            stored.next();
            assertFalse(stored.getString(1).contains("secret"));
        }
    }

    @Test
    public void linksPagedByTypeNewestFirst() {
        try (ConnectionManagement links = new ConnectionManagement()) {
            for (int i = 0; i < 5; i++) {
                links.insert(link("pg" + i, "pgsql"));
            }
            links.insert(link("my", "mysql"));
            // Page "1" of size "2" among pg0..pg4, newest first: page 0 would be pg4, pg3, so page
            // 1 is pg2, pg1. The assertions show that pages count from zero.
            List<CdcConnection> page = links.getAllLinks("", "pgsql", "1", "2", false);
            assertEquals(2, page.size());
            assertEquals("pg2", page.get(0).getName());
            assertEquals("pg1", page.get(1).getName());
            // With type, page and size empty and the last flag true, the name filter "pg" returns
            // all five pgsql links and leaves out "my".
            assertEquals(5, links.getAllLinks("pg", "", "", "", true).size());
        }
    }
}

package com.huawei.cdc.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The signed-in user (Spring's anonymous user without CLUSTER_SECURITY), and a user keytab
 * stored under cdl.user.lib under a new name.
 */
public class CommonEndpointsTest {

    @BeforeClass
    public static void start() throws Exception {
        CDLServiceTest.startService();
    }

    @Test
    public void loginUserAndKeytabUpload() throws Exception {
        assertEquals("{\"user\":\"anonymousUser\"}", CDLServiceTest.get("/cdl/loginuser").body());

        byte[] keytab = "user keytab".getBytes(StandardCharsets.UTF_8);
        HttpResponse<String> response = DriverManageTest.upload("/cdl/uploadKeytab", "dir/user.keytab", keytab);
        assertEquals(200, response.statusCode());
        Path saved = Paths.get(LinkAndJobDefinitionTest.JSON.readTree(response.body()).path("path").asText());
        assertEquals(Paths.get(System.getenv("CDL_CONF_DIR"), "userlib"), saved.getParent());
        assertTrue(saved.getFileName().toString().endsWith("user.keytab"));
        assertArrayEquals(keytab, Files.readAllBytes(saved));
    }
}

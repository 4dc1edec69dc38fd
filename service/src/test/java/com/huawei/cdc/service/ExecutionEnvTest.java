/*
 * Creates, checks, updates, lists and deletes Hive execution environments through the service's
 * REST API, using helpers from DataCompareTest to send JSON and to unwrap successful responses.
 * env() builds the request bodies. The single test walks one environment through its whole
 * lifecycle, and deletes a second one that has a host list with ports at the end.
 */
package com.huawei.cdc.service;

import static com.huawei.cdc.service.DataCompareTest.JSON;
import static com.huawei.cdc.service.DataCompareTest.ok;
import static com.huawei.cdc.service.DataCompareTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.http.HttpResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Execution environments through the service. A Hive environment is checked by opening a
 * session over jdbc:hive2: (the HiveServer2 stand-in in stubs/hive-driver answers it).
 */
public class ExecutionEnvTest {

    @BeforeClass
    public static void startService() throws Exception {
        CDLServiceTest.startService();
    }

    /**
     * Properties come as alternating key and value arguments, so their count must be even;
     * env("n", "Hive", "a", "1") gives the properties object {"a": "1"}.
     */
    static ObjectNode env(String name, String type, String... properties) {
        ObjectNode env = JSON.createObjectNode().put("name", name).put("description", name).put("type", type);
        ObjectNode values = env.putObject("properties");
        for (int i = 0; i < properties.length; i += 2) {
            values.put(properties[i], properties[i + 1]);
        }
        return env;
    }

    @Test
    public void createCheckUpdateListAndDelete() throws Exception {
        ObjectNode hive = env("s3hive", "Hive", "uri", "127.0.0.1:10000", "dbname", "s3db", "user", "hive",
            "password", "s3secret");
        assertEquals("s3hive", ok(send("POST", "/executionenv", hive)).path("name").asText());
        HttpResponse<String> again = send("POST", "/executionenv", hive);
        assertEquals(400, again.statusCode());
        assertEquals(113, JSON.readTree(again.body()).path("cdl.error.code").asInt());
        ok(send("POST", "/executionenv", env("s3zk", "Hive", "uri", "127.0.0.1:2181,127.0.0.2:2181", "env", "MRS")));
        // An environment with the kerberos auth type and no principal must be refused. The
        // response body is the assertion message, so the reason shows on failure.
        HttpResponse<String> noPrincipal = send("POST", "/executionenv",
            env("s3krb", "Hive", "uri", "127.0.0.1:2181", "env", "MRS", "auth.type", "kerberos"));
        assertEquals(noPrincipal.body(), 400, noPrincipal.statusCode());

        hive.put("description", "changed");
        ok(send("PUT", "/executionenv/s3hive", hive));
        JsonNode stored = ok(send("GET", "/executionenv/s3hive", null)).path("environments").path(0);
        assertEquals("changed", stored.path("description").asText());
        // The stored properties come back as a JSON string rather than an object, so they are
        // parsed a second time to reach dbname.
        assertEquals("s3db", JSON.readTree(stored.path("properties").asText()).path("dbname").asText());
        assertTrue(ok(send("GET", "/executionenv", null)).toString().contains("s3zk"));

        ok(send("DELETE", "/executionenv/s3zk", null));
        assertEquals(0, ok(send("GET", "/executionenv/s3zk", null)).path("environments").size());
        // After deletion a GET still answers successfully but with an empty environments array,
        // while a second DELETE of the same name gives 404.
        assertEquals(404, send("DELETE", "/executionenv/s3zk", null).statusCode());
    }
}

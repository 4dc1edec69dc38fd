/*
 * Starts a Kerby KDC on a free TCP port with two password principals and a keytab for cdl, and
 * only then starts the service. The service is called with Basic credentials of the form
 * name:secret, where the secret is either a password or the whole keytab in base64. The class is
 * skipped, not failed, unless CLUSTER_SECURITY is true.
 */
package com.huawei.cdc.service.security;

import static org.junit.Assert.assertEquals;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.service.CDLServiceTest;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Secure-mode sign-in through the REST API: the service, started by the CDLServiceTest harness with
 * CLUSTER_SECURITY=true (the secure-mode surefire execution), checks HTTP Basic credentials
 * against an in-process KDC, and the authorizer sees the signed-in user.
 */
public class SecureSignInTest {

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private static SimpleKdcServer kdc;

    private static String keytab;

    @BeforeClass
    public static void start() throws Exception {
        // An assumption failing here skips the class; stop() still runs afterwards, which is why
        // it checks kdc for null.
        Assume.assumeTrue(Boolean.parseBoolean(System.getenv("CLUSTER_SECURITY")));
        File dir = Files.createDirectories(new File("target/kdc").toPath()).toFile();
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setAllowUdp(false);
        // Binding to port 0 and closing the socket at once yields a free port number to hand to
        // the KDC, which serves over TCP only.
        try (ServerSocket socket = new ServerSocket(0)) {
            kdc.setKdcTcpPort(socket.getLocalPort());
        }
        // init writes krb5.conf into the work dir and points java.security.krb5.conf at it
        kdc.init();
        kdc.start();
        kdc.createPrincipal("alice", "alice-pwd");
        kdc.createPrincipal("bob", "bob-pwd");
        kdc.createAndExportPrincipals(new File(dir, "cdl.keytab"), "cdl");
        keytab = Base64.getEncoder().encodeToString(Files.readAllBytes(new File(dir, "cdl.keytab").toPath()));
        CDLServiceTest.startService();
    }

    @AfterClass
    public static void stop() throws Exception {
        CDLServiceTest.stopConnect();
        if (kdc != null) {
            kdc.stop();
        }
    }

    /**
     * user is a whole name:secret pair that gets base64-encoded into the Basic header; a null user
     * sends no Authorization header at all.
     */
    private static HttpResponse<String> send(String method, String path, String user, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + CommonConfiguration.CDL_REST_SERVERS
                + path)).header("Content-Type", "application/json").method(method, body == null
                ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (user != null) {
            request.header("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void apiCallsSignInWithKerberos() throws Exception {
        assertEquals("{\"user\":\"alice\"}", send("GET", "/cdl/loginuser", "alice:alice-pwd", null).body());
        assertEquals("{\"user\":\"cdl\"}", send("GET", "/cdl/loginuser", "cdl:" + keytab, null).body());
        assertEquals(401, send("GET", "/cdl/loginuser", "alice:wrong", null).statusCode());
        // A call with no credentials is refused with 401 before any authorization check.
        assertEquals(401, send("GET", "/api/v1/cdl/link", null, null).statusCode());

        assertEquals(201, send("POST", "/api/v1/cdl/link", "alice:alice-pwd", "{\"name\":\"l1\",\"description\":\"d\","
                + "\"link-type\":\"file\",\"link-config-values\":{\"inputs\":[]}}").statusCode());
        // bob signs in but gets 403 for deleting the link alice created, while alice's own delete
        // then succeeds.
        assertEquals(403, send("DELETE", "/api/v1/cdl/link/l1", "bob:bob-pwd", null).statusCode());
        assertEquals(200, send("DELETE", "/api/v1/cdl/link/l1", "alice:alice-pwd", null).statusCode());
    }
}

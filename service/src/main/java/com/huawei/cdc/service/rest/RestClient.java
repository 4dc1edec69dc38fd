/*
 * Sends REST requests to CDL connect servers parsed from configuration, moving from one server to
 * the next when a call fails. init fills a shared static list from
 * CommonConfiguration.CDL_CONNECT_SERVERS. doRequest then picks the first server whose GET
 * /connectors probe returns 200, dispatches the call by HTTP method, and throws EntityException
 * when no server can be reached. Every outgoing call carries an hpc-request-id header built from
 * the CustomerId and CallStackId headers of the current servlet request, or an empty value outside
 * a request.
 */
package com.huawei.cdc.service.rest;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.service.exception.EntityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class RestClient {

    public static final Logger log = LoggerFactory.getLogger(RestClient.class);

    /**
     * An optional prefix ending in "/" is skipped, the port is the run of digits after the last
     * colon, and everything before it is the host; for "name/host1:8083" the host is "host1" and
     * the port is 8083.
     */
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("((?<cname>[^/]+)/)?" + "(?<ip>.+):(?<port>\\d+)");

    /**
     * One JAX-RS client is shared by all calls.
     */
    private static final Client REST_CLIENT = ClientBuilder.newClient();

    /**
     * Filled only by init; each call appends, so calling init twice lists each server twice.
     */
    private static List<RestServer> cdlConnectServers = new ArrayList<>();

    public static void init() {
        if (StringUtils.isNotBlank(CommonConfiguration.CDL_CONNECT_SERVERS)) {
            // Entries that do not match the pattern are dropped without a log, and spaces around
            // the commas are not trimmed, so they end up in the host.
            Arrays.stream(CommonConfiguration.CDL_CONNECT_SERVERS.split(","))
                  .forEach(
                          s -> {
                              Matcher matcher = ADDRESS_PATTERN.matcher(s);
                              if (matcher.matches()) {
                                  RestServer cdlConnectServer =
                                          new RestServer(matcher.group("ip"),Integer.parseInt(matcher.group("port")));
                                  cdlConnectServers.add(cdlConnectServer);
                              }
                          });
        }
    }

    public static boolean checkForOneValidKafkaConnectServerInConfig() {
        return cdlConnectServers.size()>0;
    }

    /**
     * Probes the servers in list order and returns the first one that answers, updating the
     * accessible flag of each server it probes; it returns null when none answer. It is
     * synchronized so that concurrent callers do not probe and change the shared flags at the same
     * time.
     */
    private static synchronized RestServer getCdlConnectServer(String hpcRequestId) {
        for (RestServer cdlConnectServer : cdlConnectServers) {
            checkCDLConnectorConnection(cdlConnectServer,hpcRequestId);
            if (cdlConnectServer.isAccessible()) {
                return cdlConnectServer;
            }
        }
        return null;
    }

    /**
     * Sends a request without body to an accessible CDL connect server.
     *
     * @param path request path
     * @param method HTTP method
     * @return response
     */
    public static Response doRequest(String path, String method) {
        return doRequest(path, null, method);
    }

    public static Response doRequest(String path, String body, String method) {
        return doRequest(path, body, method, null);
    }

    public static Response doRequest(String path, String method, RestServer restServer) {
        return doRequest(path, null, method, restServer);
    }

    public static Response doRequest(String path, String body, String method, RestServer givenRestServer) {
        int attempts = 0;
        RestServer cdlConnectServer = null;
        Response response = null;
        // Outside a servlet request this stays empty; inside one, a missing header appears as
        // "null" in the joined value.
        String hpcRequestId = "";
        if (RequestContextHolder.getRequestAttributes()!=null) {
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
                                                   .getRequest();
            hpcRequestId = request.getHeader("CustomerId") + "/" + request.getHeader("CallStackId");
        }
        // Runs at most once per configured server. With an empty list no attempt is made, even
        // when a server is given, and the call ends in EntityException.
        while (attempts++ < cdlConnectServers.size()) {
            // A given server is used on every attempt without a probe; otherwise each attempt
            // probes the list again from the start.
            cdlConnectServer = givenRestServer == null ? getCdlConnectServer(hpcRequestId) : givenRestServer;
            if (cdlConnectServer == null) {
                break;
            }
            try {
                // Method names are matched case-sensitively. An unknown one is logged, leaves the
                // response null and still ends the loop as a success, so null is returned.
                switch (method) {
                    case "GET":
                        response = doGet(path, cdlConnectServer.getServer(), hpcRequestId);
                        break;
                    case "POST":
                        response = doPost(path, body, cdlConnectServer.getServer(), hpcRequestId);
                        break;
                    case "DELETE":
                        response = doDelete(path, cdlConnectServer.getServer(), hpcRequestId);
                        break;
                    case "PUT":
                        response = doPut(path, body, cdlConnectServer.getServer(), hpcRequestId);
                        break;
                    default:
                        log.info("Unsupported HTTP method {}", method);
                        break;
                }
            } catch (RuntimeException e) {
                log.error("Failed to connect to CDL connector. " + e.getMessage());
                // Clearing the server makes the loop try again instead of breaking.
                cdlConnectServer = null;
            }
            if (cdlConnectServer != null) break;
        }
        if (cdlConnectServer != null && attempts <= cdlConnectServers.size()) {
            return response;
        } else {
            // The exception lists every configured server, not only those that were tried.
            throw new EntityException(302,
                    cdlConnectServers.stream().map(RestServer::getServer).collect(Collectors.joining(",")), path);
        }
    }

    /**
     * RestClient request sent directly to the given path,
     * without using the cdlConnectServers list.
     * @return response Response
     */
    public static Response doRequestDirectlyWithPath(String path, String body, String method) {
        Response response = null;
        String hpcRequestId = "";
        if (RequestContextHolder.getRequestAttributes()!=null) {
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes())
                    .getRequest();
            hpcRequestId = request.getHeader("CustomerId") + "/" + request.getHeader("CallStackId");
        }

        try {
            // Only GET is handled here, compared case-insensitively; any other method returns
            // null.
            if (method.equalsIgnoreCase("GET")) {
                response = doGetDirectlyWithPath(path, hpcRequestId);
            } else {
                log.info("Unsupported HTTP method {}", method);
            }
            return response;
        } catch (RuntimeException e) {
            log.error("Failed to connect to target. " + e.getMessage());
            // The failure is rethrown, not retried, because there is no server list to fall back
            // on.
            throw  e;
        }
    }

    private static Response doPost(String path, String body, String serverName, String hpcRequestId) {
        // The base URL from RestServer.getServer is the target, and path is appended to it.
        return REST_CLIENT
                .target(serverName)
                .path(path)
                .request()
                .header("hpc-request-id", hpcRequestId)
                .post(Entity.json(body));
    }

    private static Response doPut(String path, String body, String serverName, String hpcRequestId) {
        return REST_CLIENT
                .target(serverName)
                .path(path)
                .request()
                .header("hpc-request-id", hpcRequestId)
                .put(Entity.json(body));
    }

    private static Response doDelete(String path, String serverName, String hpcRequestId) {
        return REST_CLIENT
                .target(serverName)
                .path(path)
                .request()
                .header("hpc-request-id", hpcRequestId)
                .delete();
    }

    private static Response doGet(String path, String serverName, String hpcRequestId) {
        return REST_CLIENT
                .target(serverName)
                .path(path)
                .request()
                .header("hpc-request-id", hpcRequestId)
                .get();
    }

    private static Response doGetDirectlyWithPath(String path, String hpcRequestId) {
        // Here path must be a full URI, because it is used as the target itself.
        return REST_CLIENT
                .target(path)
                .request()
                .header("hpc-request-id", hpcRequestId)
                .get();
    }

    private static void checkCDLConnectorConnection(RestServer cdlConnectServer, String hpcRequestId) {
        Response response = null;
        try {
            // Any status other than 200, or an exception during the call, marks the server
            // inaccessible.
            response = RestClient.doGet("/connectors", cdlConnectServer.getServer(), hpcRequestId);
        } catch (Exception e) {
            log.error(
                    "Failed to connect to CDL Connector. request method {} and uri {}. {} ",
                    "GET",
                    cdlConnectServer.getServer() + "/connectors",
                    e.getMessage());
        }
        if (response != null && response.getStatus() == HttpStatus.OK.value()) {
            cdlConnectServer.setAccessible(true);
        } else {
            cdlConnectServer.setAccessible(false);
        }
        if (response != null) {
            // Only the status is read, so the response is closed to release its connection.
            response.close();
        }
    }
}

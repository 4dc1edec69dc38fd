/*
 * Uses the JDK's HTTP server and the state and submission time YarnClientUtil keeps. Only a GET of
 * that statistics path, naming one id twice, for a RUNNING application gets 200; any other path
 * under /proxy/ gets a JSON 404, where YARN's proxy forwards such paths to the application's UI.
 */
package com.huawei.cdl.app.launcher.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.huawei.cdl.app.launcher.ApplicationHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the YARN ResourceManager web proxy in front of a Spark application's UI (YARN is
 * not run here): answers /proxy/{app}/api/v1/applications/{app}/streaming/statistics for the
 * applications YarnClientUtil keeps. No Spark batches run here, so the batch and record counts
 * are zero; the start time is the submission time of the application.
 */
final class ResourceManagerWebProxy {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceManagerWebProxy.class);

    private static final Pattern STATISTICS_PATH = Pattern.compile(
            "/proxy/([^/]+)/api/v1/applications/([^/]+)/streaming/statistics/?");

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ResourceManagerWebProxy() {
    }

    /**
     * Serves on host:port until the process ends.
     */
    static void start(String address) throws IOException {
        int colon = address.lastIndexOf(':');
        HttpServer server = HttpServer.create(
                new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1))), 0);
        server.createContext("/proxy/", ResourceManagerWebProxy::handle);
        server.start();
        LOG.info("ResourceManager web proxy stand-in on {}", address);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Matcher matcher = STATISTICS_PATH.matcher(exchange.getRequestURI().getPath());
        if (!"GET".equals(exchange.getRequestMethod()) || !matcher.matches()
                || !matcher.group(1).equals(matcher.group(2))) {
            send(exchange, 404, Collections.singletonMap("message",
                    "Not found: " + exchange.getRequestURI().getPath()));
            return;
        }
        String appId = matcher.group(1);
        ApplicationHandler.State state = YarnClientUtil.getStatus(appId);
        if (state != ApplicationHandler.State.RUNNING) {
            send(exchange, 404, Collections.singletonMap("message",
                    "Application " + appId + " is not running (" + state + ")"));
            return;
        }
        Map<String, Object> statistics = new LinkedHashMap<>();
        statistics.put("startTime", YarnClientUtil.getStartTime(appId).toString());
        statistics.put("numReceivers", 0);
        statistics.put("numActiveBatches", 0);
        statistics.put("numTotalCompletedBatches", 0);
        statistics.put("numProcessedRecords", 0);
        statistics.put("numReceivedRecords", 0);
        send(exchange, 200, statistics);
    }

    private static void send(HttpExchange exchange, int status, Map<String, ?> body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

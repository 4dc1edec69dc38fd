package org.apache.kafka.connect.runtime.service;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's cloud-metrics (CES) upload service that its patched Kafka Connect
 * worker carries; no such service can be reached here. It keeps the connectors whose upload was
 * started, with their kind ("source" or "sink"), until the upload is stopped.
 */
public class CesService {

    private static final Map<String, String> UPLOADS = new ConcurrentHashMap<>();

    /**
     * Starts the metrics upload of a connector.
     *
     * @param connectorName the connector name
     * @param connectorType "source" or "sink"
     * @throws IOException if an upload already runs for that connector
     */
    public void startUpload(String connectorName, String connectorType) throws IOException {
        if (UPLOADS.putIfAbsent(connectorName, connectorType) != null) {
            throw new IOException("Metrics upload already started for " + connectorName);
        }
        System.out.println("CES stand-in: metrics upload started for " + connectorType + " " + connectorName);
    }

    /**
     * Stops the metrics upload of a connector.
     *
     * @param connectorName the connector name
     */
    public void stopUpload(String connectorName) {
        if (UPLOADS.remove(connectorName) != null) {
            System.out.println("CES stand-in: metrics upload stopped for " + connectorName);
        }
    }
}

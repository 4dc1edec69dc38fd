/*
 * Each endpoint reaches ConnectorStatusUtil by reflection through CdlRestExtension, using the
 * connector name both to pick the plugin's class loader and as the stored key; a body with no
 * status answers 400.
 */
package com.huawei.cdc.connect.rest;

import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the vendor's patched Kafka Connect endpoints under /api/v1/cdl/connectors that the
 * connectors post to on every worker: the connector's start/stop and its schema auto-creation status,
 * kept in the ConnectorStatusUtil of the connector's own plugin, where its tasks read them.
 */
@Path("/api/v1/cdl/connectors")
@Produces(MediaType.APPLICATION_JSON)
public class CdlConnectorResource {
    private static final Logger log = LoggerFactory.getLogger(CdlConnectorResource.class);

    private static final String CONNECTOR_STATUS_UTIL = "com.huawei.cdc.common.util.ConnectorStatusUtil";

    private final CdlRestExtension extension;

    public CdlConnectorResource(CdlRestExtension extension) {
        this.extension = extension;
    }

    @POST
    @Path("/{connector}/cdlstart")
    public void connectorStarted(@PathParam("connector") String connector) {
        extension.invokeStatic(connector, CONNECTOR_STATUS_UTIL, "putData",
                new Class<?>[] {String.class, boolean.class}, connector, true);
        log.info("Connector {} started", connector);
    }

    @POST
    @Path("/{connector}/cdlstop")
    public void connectorStopped(@PathParam("connector") String connector) {
        extension.invokeStatic(connector, CONNECTOR_STATUS_UTIL, "removeData",
                new Class<?>[] {String.class}, connector);
        log.info("Connector {} stopped", connector);
    }

    @PUT
    @Path("/{connector}/auto_schema/status")
    @Consumes(MediaType.APPLICATION_JSON)
    public void schemaCreationStatus(@PathParam("connector") String connector, Map<String, Object> body) {
        Object status = body == null ? null : body.get("status");
        if (status == null) {
            throw new BadRequestException("status is missing");
        }
        @SuppressWarnings("unchecked")
        Map<String, String> statuses = (Map<String, String>) extension.readStatic(connector, CONNECTOR_STATUS_UTIL,
                "SCHEMA_CREATION_STATUS");
        statuses.put(connector, String.valueOf(status));
        log.info("Schema auto creation of connector {}: {}", connector, status);
    }
}

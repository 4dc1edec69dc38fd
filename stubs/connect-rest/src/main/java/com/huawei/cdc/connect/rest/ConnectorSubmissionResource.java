package com.huawei.cdc.connect.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.cdc.common.metadata.cache.CacheUtil;
import com.huawei.cdc.common.metadata.util.CacheConstants;
import com.huawei.cdc.common.metadata.util.MetricsConstants;
import com.huawei.cdc.common.util.RestartTaskUtils;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.kafka.connect.errors.NotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the vendor's patched Kafka Connect endpoints under /connectors that the service calls:
 * a submission's metrics read from the cache topic its source tasks write through CacheUtil, removal of
 * that topic, a task's current position from the SourceTaskInfoCache of the connector's plugin, and a
 * task restart from a given SCN. Connect's own /connectors resource keeps its paths.
 */
@Path("/connectors")
@Produces(MediaType.APPLICATION_JSON)
public class ConnectorSubmissionResource {
    private static final Logger log = LoggerFactory.getLogger(ConnectorSubmissionResource.class);

    private static final String SOURCE_TASK_INFO_CACHE = "com.huawei.cdc.common.SourceTaskInfoCache";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient httpClient = HttpClient.newHttpClient();

    private final CdlRestExtension extension;

    public ConnectorSubmissionResource(CdlRestExtension extension) {
        this.extension = extension;
    }

    /**
     * The per-task counters are summed by CacheUtil under their prefixes and answered under the metric
     * names the connectors post; any other key is answered as read.
     */
    @GET
    @Path("/{connector}/submissions/{submission}")
    public Map<String, String> getSubmissionMetrics(@PathParam("connector") String connector,
            @PathParam("submission") String submission) throws Exception {
        CacheUtil cache = existingCache(submission);
        Map<String, String> values;
        // CacheUtil consumers share one group id, so reads run one at a time.
        synchronized (this) {
            cache.initConsumerOnly();
            try {
                values = cache.getMultiple(Arrays.asList(CacheConstants.TABLES_PREFIX,
                        CacheConstants.RECORDS_PREFIX, CacheConstants.DATA_PREFIX));
            } finally {
                cache.closeConsumer();
            }
        }
        Map<String, String> metrics = new LinkedHashMap<>();
        metrics.put(MetricsConstants.SOURCE_TABLES_PROCESSED, values.remove(CacheConstants.TABLES_PREFIX));
        metrics.put(MetricsConstants.TOTAL_RECORDS_PROCESSED, values.remove(CacheConstants.RECORDS_PREFIX));
        metrics.put(MetricsConstants.TOTAL_DATA_PROCESSED, values.remove(CacheConstants.DATA_PREFIX));
        metrics.putAll(values);
        log.debug("Metrics of submission {} (connector {}): {}", submission, connector, metrics);
        return metrics;
    }

    @DELETE
    @Path("/{connector}/submissions/{submission}/delete_cache")
    public void deleteCache(@PathParam("connector") String connector,
            @PathParam("submission") String submission) throws Exception {
        existingCache(submission).deleteTopic();
        log.info("Deleted the metrics cache of submission {} (connector {})", submission, connector);
    }

    /**
     * The task's current record identifier (a JSON object such as {"scn": "12"}) as a list of
     * name/value pairs.
     */
    @GET
    @Path("/{connector}/tasks/{task}/task_status")
    public Map<String, Object> getTaskStatus(@PathParam("connector") String connector,
            @PathParam("task") int task) throws IOException {
        String identifier = (String) extension.invokeStatic(connector, SOURCE_TASK_INFO_CACHE, "getIdentifier",
                new Class<?>[] {String.class, String.class}, connector, String.valueOf(task));
        String position = identifier.substring(0, identifier.lastIndexOf('~'));
        if ("null".equals(position)) {
            throw new NotFoundException("Task " + task + " of connector " + connector
                    + " has no current record on this worker");
        }
        List<Map<String, String>> current = new ArrayList<>();
        Map<?, ?> fields = MAPPER.readValue(position, Map.class);
        fields.forEach((name, value) -> {
            Map<String, String> field = new LinkedHashMap<>();
            field.put("name", String.valueOf(name));
            field.put("value", String.valueOf(value));
            current.add(field);
        });
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("id", task);
        status.put("current_record_identifier", current);
        return status;
    }

    /**
     * Leaves {"start_scn": n} for the task to read when it starts again, then restarts the task
     * through this worker's own REST endpoint and answers what that answered.
     */
    @POST
    @Path("/{connector}/tasks/{task}/restart_task")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response restartTask(@PathParam("connector") String connector, @PathParam("task") int task,
            Map<String, Object> body, @Context UriInfo uriInfo) throws IOException, InterruptedException {
        Object startScn = body == null ? null : body.get("start_scn");
        if (startScn != null) {
            long scn;
            try {
                scn = Long.parseLong(String.valueOf(startScn));
            } catch (NumberFormatException e) {
                throw new BadRequestException("start_scn is not a number: " + startScn);
            }
            extension.invokeStatic(connector, SOURCE_TASK_INFO_CACHE, "putRestartIdentifier",
                    new Class<?>[] {String.class, String.class, String.class},
                    connector, String.valueOf(task), RestartTaskUtils.jsonConverter(scn));
        }
        HttpRequest request = HttpRequest.newBuilder(uriInfo.getBaseUriBuilder().path("connectors").path(connector)
                .path("tasks").path(String.valueOf(task)).path("restart").build())
                .POST(HttpRequest.BodyPublishers.noBody()).build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        log.info("Restart of task {} of connector {} from SCN {}: {}", task, connector, startScn,
                response.statusCode());
        return Response.status(response.statusCode())
                .entity(response.body().isEmpty() ? null : response.body()).build();
    }

    private CacheUtil existingCache(String submission) throws Exception {
        CacheUtil cache = new CacheUtil(submission, extension.bootstrapServers(), extension.securityProtocol());
        if (!cache.doesSubmissionTopicExist()) {
            throw new NotFoundException("No metrics cache for submission " + submission);
        }
        return cache;
    }
}

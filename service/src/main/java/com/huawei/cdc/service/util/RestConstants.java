/*
 * Shared string constants for the REST layer: request parameter and response keys, HTTP verbs, and
 * relative URI templates for connector operations. The templates are built by concatenating other
 * constants and carry placeholder tokens ($CONNECTOR, $SUB, $TASK, HOST:PORT, APP_ID) that callers
 * substitute before sending a request. Every field except IS_TRACE_ENABLED is a compile-time
 * constant, so its value is inlined into the code that uses it, and a change needs those users
 * recompiled.
 */
package com.huawei.cdc.service.util;

import com.huawei.cdc.common.conf.CommonConfiguration;

public interface RestConstants {
    String METRICS_ROOT_URI = "/metrics";
    String APPLICATION_JSON = "application/JSON";
    String CDL_BASE_URL = "/api/v1/cdl";
    String ERROR_CODE = "cdl.error.code";
    String ERROR_MESSAGE = "cdl.error.message";
    String STATUS_MESSAGE = "cdl.status.message";
    String SUCCESS_MESSAGE = "cdl.success.message";
    String ERROR_STACK = "trace";
    String TASKS = "tasks";
    String ID = "id";
    String WORKER_ID = "worker_id";
    String START_RECORD_IDENTIFIER = "start-record-identifier";
    String TASK_ID = "task-id";
    String SOURCE_CONNECTOR = "source-connector";
    String SINK_CONNECTOR = "sink-connector";
    String ZERO = "0";
    String PAGE_NO = "page_no";
    String PAGE_SIZE = "page_size";
    String LINK_NAME = "link_name";
    String TOTAL = "total";
    String JOBS = "jobs";
    String SUBMISSIONS = "submissions";
    String LINKS = "links";
    String ENVIRONMENTS = "environments";
    String CONNECTORS = "connectors";
    String STATUS = "status";
    String TASK_STATUS = "task_status";
    String RESTART = "restart";
    String RESTART_TASK = "restart_task";
    String STATE = "state";
    /**
     * These are placeholder tokens, not literal path segments, and each template below must have
     * them substituted before use.
     */
    String SUB = "$SUB";
    String TASK_NAME = "$TASK";
    String CONNECTOR = "connector";
    String CONNECTOR_NAME = "$CONNECTOR";
    String HTTP_PREFIX = "http://";
    String DELETE_CACHE = "delete_cache";
    String START_TIME = "startTime";
    String END_TIME = "endTime";
    String PAUSE = "pause";
    String RESUME = "resume";
    String CONFIG = "config";
    /**
     * Compares the string held by CommonConfiguration.GET_TRACE_PROPERTY_NAME with "TRUE" ignoring
     * case, once, when the interface is initialized, so later changes are not seen.
     */
    boolean IS_TRACE_ENABLED = "TRUE"
            .equalsIgnoreCase(CommonConfiguration.GET_TRACE_PROPERTY_NAME);

    String CONNECTOR_SUFFIX = "/" + RestConstants.CONNECTORS;

    /**
     * Expands to "/connectors/$CONNECTOR/submissions/$SUB", and the delete-cache variant below
     * appends "/delete_cache".
     */
    String CONNECTOR_METRICS_SUFFIX = "/" + RestConstants.CONNECTORS + "/"
            + RestConstants.CONNECTOR_NAME + "/"
            + RestConstants.SUBMISSIONS + "/" + RestConstants.SUB;

    String CONNECTOR_END_CACHE_SUFFIX = "/" + RestConstants.CONNECTORS + "/"
            + RestConstants.CONNECTOR_NAME + "/"
            + RestConstants.SUBMISSIONS + "/" + RestConstants.SUB + "/"
            + RestConstants.DELETE_CACHE;

    String CONNECTOR_STATUS_SUFFIX = "/" + RestConstants.CONNECTORS + "/"
            + RestConstants.CONNECTOR_NAME + "/"
            + RestConstants.STATUS;

    String CONNECTOR_TASK_STATUS_SUFFIX = "/" + RestConstants.CONNECTORS + "/"
            + RestConstants.CONNECTOR_NAME + "/"
            + RestConstants.TASK_STATUS;

    String UPDATE_CONFIG_SUFFIX = "/" + RestConstants.CONNECTORS + "/"
            + RestConstants.CONNECTOR_NAME + "/"
            + RestConstants.CONFIG;

    /**
     * Resolves to "/connectors/$CONNECTOR" with no action segment.
     */
    String STOP_CONNECTOR_SUFFIX = "/" + RestConstants.CONNECTORS + "/"
            + RestConstants.CONNECTOR_NAME;

    String RESTART_CONNECTOR_SUFFIX = "/" + RestConstants.CONNECTORS + "/"
            + RestConstants.CONNECTOR_NAME + "/"
            + RestConstants.RESTART;

    String PAUSE_CONNECTOR_SUFFIX = "/" + RestConstants.CONNECTORS + "/"
            + RestConstants.CONNECTOR_NAME + "/"
            + RestConstants.PAUSE;

    String RESUME_CONNECTOR_SUFFIX = "/" + RestConstants.CONNECTORS + "/"
            + RestConstants.CONNECTOR_NAME + "/"
            + RestConstants.RESUME;

    /**
     * Expands to "/connectors/$CONNECTOR/tasks/$TASK/restart", and CDC_RESTART_TASK differs only
     * by ending in "restart_task".
     */
    String KAFKA_RESTART_TASK = "/" + RestConstants.CONNECTORS + "/"
            + RestConstants.CONNECTOR_NAME + "/tasks"
            + "/" + RestConstants.TASK_NAME + "/"
            + RestConstants.RESTART;

    String CDC_RESTART_TASK = "/" + RestConstants.CONNECTORS + "/"
            + RestConstants.CONNECTOR_NAME + "/tasks"
            + "/" + RestConstants.TASK_NAME + "/"
            + RestConstants.RESTART_TASK;

    /**
     * APP_ID appears twice, so substitution must replace every occurrence, not only the first; the
     * two templates differ only in scheme.
     */
    String YARN_APPLICATION_HTTPS_METRICS = "https://HOST:PORT/proxy/APP_ID/api/v1/applications/APP_ID/streaming/statistics?mode=monitoring";
    String YARN_APPLICATION_HTTP_METRICS = "http://HOST:PORT/proxy/APP_ID/api/v1/applications/APP_ID/streaming/statistics?mode=monitoring";

    String YARN_APPLICATION_HOST_PORT_CONSTANT = "HOST:PORT";
    String YARN_APPLICATION_APP_ID = "APP_ID";

    String HTTP_GET = "GET";
    String HTTP_PUT = "PUT";
    String HTTP_POST = "POST";
    String HTTP_DELETE = "DELETE";

    /**
     * These are plain field names, unlike the dotted cdl.* keys held by ERROR_CODE and
     * ERROR_MESSAGE.
     */
    String KAFKA_ERROR_CODE = "error_code";
    String KAFKA_ERROR_MESSAGE = "message";

    String START_SCN = "start_scn";
}

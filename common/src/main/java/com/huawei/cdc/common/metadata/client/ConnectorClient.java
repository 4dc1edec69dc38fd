/*
 * Sends the connector's heartbeats, error logs, metrics and task-identifier updates to a pool of
 * CDL REST servers over a JAX-RS client. init reads the connect and REST server lists from
 * CommonConfiguration, loads Kerberos settings from the environment, and builds the client. Each
 * request object gets its server by choosing random REST servers until one reports its health as
 * UP. dispatch then either sends the request at once or, in asynchronous mode, puts it on a queue
 * drained by a single background thread. That thread runs until shutdown sets the shared closed
 * flag and interrupts it.
 */
package com.huawei.cdc.common.metadata.client;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.metadata.models.ConnectorTaskData;
import com.huawei.cdc.common.metadata.models.ErrorData;
import com.huawei.cdc.common.metadata.models.HeartbeatData;
import com.huawei.cdc.common.metadata.models.MetricData;
import com.huawei.cdc.common.metadata.models.RestData;
import com.huawei.cdc.common.metadata.models.SubmissionMetricsData;
import com.huawei.cdc.common.metadata.util.CommonConstants;
import com.huawei.cdc.common.metadata.util.KerberosUtil;
import com.huawei.cdc.common.metadata.util.MetricsConstants;
import com.huawei.cdc.common.metadata.util.UniqueIdHelper;
import com.huawei.cdc.common.rest.validation.EndpointInputValidator;
import com.huawei.cdc.common.util.CommonUtil;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.connect.errors.ConnectException;
import org.glassfish.jersey.client.JerseyClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorClient {
  public static final Logger log = LoggerFactory.getLogger(ConnectorClient.class);
  private static final Pattern ADDRESS_PATTERN = Pattern.compile("((?<cname>[^/]+)/)?(?<ip>.+):(?<port>\\d+)");
  private final List<String> cdlConnectServers = new ArrayList<>();
  private final List<String> cdlRestServers = new ArrayList<>();
  private String sourceDatastore;
  private String targetDatastore;
  /**
   * Shared with the RequestListener thread, whose loop ends once this is true.
   */
  private boolean closed;
  private Client client;
  private boolean isValidCdlRestServers;
  //Kerberos
  private static String keyTabFile = "cdl.keytab";
  /**
   * Replaced on every init by the value of the CLUSTER_SECURITY environment variable, so this
   * initial value does not survive init.
   */
  private boolean clusterSecurity = true;
  private String principal = "";
  private String keyTabContent;
  private String keytabPath = "";

  public static boolean isRestServerConfigured() {
    return StringUtils.isNotBlank(CommonConfiguration.CDL_REST_SERVERS);
  }

  /**
   * The flag is set before init because init decides from it whether to start the queue and its
   * background sender.
   */
  public void initSource(String sourceDatastore, boolean asynchronous) {
    this.asynchronous = asynchronous;
    this.initSource(sourceDatastore);
  }

  public void initTarget(String targetDatastore, boolean asynchronous) {
    this.asynchronous = asynchronous;
    this.initTarget(targetDatastore);
  }

  public void initSource(String sourceDatastore) {
    this.sourceDatastore = sourceDatastore;
    this.init();
  }

  private void initTarget(String targetDatastore) {
    this.targetDatastore = targetDatastore;
    this.init();
  }

  /**
   * Called by every init variant and again by getExistingHeartbeat, updateFailedIdentifier and
   * getLastProcessedIdentifiers before each request. A client is built only when none exists or
   * the old one was closed. The queue and executor are created only once, because the service null
   * check skips them on later calls.
   */
  public void init() {
    this.setCDLConnectServer();
    this.setCDLRestServer();
    this.getSecurityConfig();
    if (this.client == null || ((JerseyClient) this.client).isClosed()) {
      this.client = ClientBuilder.newClient();
    }
    this.client.property("jersey.config.client.connectTimeout",
        CommonConfiguration.CDL_REST_CLIENT_CONNECT_TIMEOUT_MS);
    this.client.property("jersey.config.client.readTimeout",
        CommonConfiguration.CDL_REST_CLIENT_REQUEST_TIMEOUT_MS);
    if (this.asynchronous && this.service == null) {
      this.restDataQueue = new LinkedBlockingQueue<>();
      this.service = Executors.newSingleThreadExecutor();
      this.service.execute(new RequestListener());
    }
  }

  /**
   * Returns null when the server list failed validation or when no server answered UP; the
   * dispatch path treats a null server name as a reason to log rather than send.
   */
  private String getCDLRestServerLocation() {
    String cdlRestServiceLocation = null;
    if (isValidCdlRestServers) {
      try {
        cdlRestServiceLocation = CommonConstants.HTTP_PREFIX + getCDLRestServer();
      } catch (Exception e) {
        log.error("CDL Service Error: " + e.getMessage());
      }
    }
    return cdlRestServiceLocation;
  }

  /**
   * Sampling without replacement over a copy, so each configured server is probed at most once per
   * call and the field list is left intact. With ['a:1','b:2','c:3'], if b is drawn first and is
   * down it is dropped, then a is drawn, reports UP, and "a:1" is returned. An empty list, or all
   * servers down, ends in the exception.
   */
  private String getCDLRestServer() throws Exception {
    List<String> cdlRestServer = new ArrayList<>(this.cdlRestServers);
    //Example Working flow
    //cdlRestServer -->['203.0.113.1', '203.0.113.2','203.0.113.3']
    // When first IP is down
    //cdlRestServer -->['203.0.113.2','203.0.113.3']

    boolean isCdlServiceUp = false;
    String cdlRestServerIP = null;
    while (cdlRestServer.size() > 0) {
      cdlRestServerIP = getRandomCdlRestServer(cdlRestServer);
      isCdlServiceUp = getCdlServiceStatus(cdlRestServerIP);
      if (isCdlServiceUp) {
        break;
      }
    }
    if (!isCdlServiceUp) {
      throw new Exception("CDL services are DOWN");
    }

    return cdlRestServerIP;
  }

  private String getRandomCdlRestServer(List<String> cdlRestServers) {
    SecureRandom rand = new SecureRandom();
    String cdlRestServer = cdlRestServers.get(rand.nextInt(cdlRestServers.size()));
    //Removing to ensure same server wont be hit again
    cdlRestServers.remove(cdlRestServer);
    return cdlRestServer;
  }

  /**
   * A server counts as up only on status 200 with a body of exactly "UP"; any other status, null
   * response or exception gives false.
   */
  private boolean getCdlServiceStatus(String cdlRestServer) {
    final String cdlRestServerLocation = CommonConstants.HTTP_PREFIX + cdlRestServer;
    final String path = "/api/v1/cdl/health/cdl-service";
    checkRestClientClosed();
    try {
      Response response = makeRestCall(path, "GET", "", cdlRestServerLocation);
      if (response != null && response.getStatus() == 200) {
        String responseBody = response.readEntity(String.class);
        return responseBody.equals("UP");
      } else {
        if (response != null) {
          response.close();
        }
        return false;
      }
    } catch (Exception e) {
      log.error(
          "Error fetching CDL service status for " +
              cdlRestServer + " Message: " + e.getMessage()
      );
      return false;
    }
  }

  /**
   * Entries are split on commas and stored without the HTTP prefix, which getCdlServiceStatus and
   * getCDLRestServerLocation add later.
   */
  private void setCDLRestServer() {
    if (StringUtils.isNotBlank(CommonConfiguration.CDL_REST_SERVERS) ) {
      isValidCdlRestServers = EndpointInputValidator.validateCDLRestServers(
          CommonConfiguration.CDL_REST_SERVERS
      );
      if(isValidCdlRestServers) {
        Collections.addAll(cdlRestServers, CommonConfiguration.CDL_REST_SERVERS.split(","));
      } else {
        log.error("Invalid cdl.rest.servers, check if all IPs and the Port are correct.");
      }
    } else {
      isValidCdlRestServers = false;
      log.error(
          "No valid CDL Rest Servers set. Please configure {} or {}",
          "cdl.rest.servers"
      );
    }
  }

  /**
   * Entries that do not match ADDRESS_PATTERN are skipped without a log, while a blank setting
   * stops initialisation with a ConnectException.
   */
  private void setCDLConnectServer() {
    if (StringUtils.isNotBlank(CommonConfiguration.CDL_CONNECT_SERVERS) ) {
      Arrays.stream(CommonConfiguration.CDL_CONNECT_SERVERS.split(",")).forEach(s -> {
        Matcher matcher = ADDRESS_PATTERN.matcher(s);
        if (matcher.matches()) {
          cdlConnectServers.add(CommonConstants.HTTP_PREFIX + s);
        }
      });
    } else {
      log.error(
          "No valid CDL Connect Servers set. Please configure {} or {}",
          "cdl.connect.servers"
      );
      throw new ConnectException("cdl.connect.servers not set in CDL config properties");
    }
  }

  /**
   * The server is resolved here, when the heartbeat is built, so in asynchronous mode the health
   * probing happens on the caller's thread and not on the sender thread.
   */
  public void createSourceHeartbeat(HeartbeatData data) {
    data.setMethod("POST");
    data.setServerName(getCDLRestServerLocation());
    data.setPath("/api/v1/cdl/heartbeat");
    data.setSourceDatastore(sourceDatastore);
    this.dispatch(data);
  }

  /**
   * The submission id is put into the log path, and the stack trace frames are joined into one
   * space-separated string for the request body.
   */
  public void postError(String source, String submissionId, String severity, String status, Exception exception) {
    ErrorData data = new ErrorData();
    data.setId(UniqueIdHelper.getId());
    data.setMessage(exception.getMessage());
    data.setStatus(status);
    data.setSeverity(severity);
    data.setSource(source);
    data.setServerName(getCDLRestServerLocation());
    data.setMethod("POST");
    data.setPath("/api/v1/cdl/submissions/$SUBMISSION$/logs".replace("$SUBMISSION$", submissionId));
    data.setStack(Arrays.stream(exception.getStackTrace()).map(StackTraceElement::toString).collect(Collectors.joining(" ")));
    this.dispatch(data);
  }

  public void createOrReplaceMetrics(String submissionId) {
    this.dispatch(getMetricsBody(submissionId));
  }

  public void updateMetrics(int table, long count, long data, String submissionId) {
    this.dispatch(getMetricsBody(table, count, data, submissionId));
  }

  /**
   * Three fixed metrics, with every number sent as its decimal string, for example table 4, count
   * 1200, data 5000 become "4", "1200" and "5000".
   */
  private SubmissionMetricsData getMetricsBody(int table, long count, long data, String submissionId) {
    List<MetricData> metrics = new ArrayList<>();
    metrics.add(new MetricData(submissionId,"Replicated Tables Count",String.valueOf(table)));
    metrics.add(new MetricData(submissionId,"Records Count",String.valueOf(count)));
    metrics.add(new MetricData(submissionId,"Data processed",String.valueOf(data)));
    return new SubmissionMetricsData(metrics,
        getCDLRestServerLocation(),"POST",
        "/api/v1/cdl/jobs/jobName/submissions/$SUBMISSION$/metrics".replace("$SUBMISSION$", submissionId));
  }

  /**
   * Creates one entry per name from MetricsConstants, each starting at "0", so later updateMetrics
   * calls have existing records to overwrite.
   */
  private SubmissionMetricsData getMetricsBody(String submissionId) {
    List<MetricData> metrics = new ArrayList<>();
    for (String metricName : MetricsConstants.getMetricNames()) {
      MetricData metricData = new MetricData(submissionId, metricName, "0");
      metrics.add(metricData);
    }

    //TODO - Changes for jobName needs to be initialized
    return new SubmissionMetricsData(metrics,
        getCDLRestServerLocation(),"POST",
        "/api/v1/cdl/jobs/jobName/submissions/$SUBMISSION$/metrics".replace("$SUBMISSION$", submissionId));
  }

  /**
   * Uses PUT on a fixed path; the record is picked out by the heartbeat identifier stored as the
   * lazy uid, and the commit timestamp is converted to a system date before sending.
   */
  public void createSinkHeartbeat(String schema, String entity, Long targetCommitTime, String heartbeatIdentifier,
                                  String targetConnectionId, String jobExecutionId, String targetTaskId) {

    HeartbeatData data = new HeartbeatData();
    data.setSubmissionId(jobExecutionId);
    data.setMethod("PUT");
    data.setServerName(getCDLRestServerLocation());
    data.setPath("/api/v1/cdl/heartbeat/id");
    data.setLazyUid(heartbeatIdentifier);
    data.setTargetSchema(schema);
    data.setTargetEntity(entity);
    data.setTargetTaskId(targetTaskId);
    data.setTargetDatastore(targetDatastore);
    data.setTargetCommitTime(CommonUtil.convertTimestampToSystemDate(targetCommitTime));
    data.setTargetConnectionId(targetConnectionId);
    this.dispatch(data);
  }

  /**
   * Unlike dispatch, this sends at once on the calling thread in either mode and returns the open
   * Response, which the caller has to close. It can be null if no server was reachable.
   */
  public Response getExistingHeartbeat(String heartbeatIdentifier) {
    this.init();
    HeartbeatData data = new HeartbeatData();
    data.setMethod("GET");
    data.setServerName(getCDLRestServerLocation());
    data.setPath("/api/v1/cdl/heartbeat/$IDENTIFIER".replace("$IDENTIFIER", heartbeatIdentifier));
    Response response = this.makeRestCall(data.getPath(), data.getMethod(), null, data.getServerName());
    return response;
  }

  public void updateFailedIdentifier(String currentFailedIdentifier, String lastFailedIdentifier,
                                            String connectorName, String intTaskId, String type) {
    this.init();
    ConnectorTaskData data = new ConnectorTaskData();
    data.setMethod("POST");
    data.setPath("/api/v1/cdl/failedTaskUpdate");
    data.setServerName(getCDLRestServerLocation());
    data.setConnectorName(connectorName);
    data.setTaskId(intTaskId);
    data.setType(type);
    data.setTaskStatus("FAILED");
    data.setLastProcessedRecordIdentifier(lastFailedIdentifier);
    data.setFailedRecordIdentifier(currentFailedIdentifier);
    this.dispatch(data);
  }

  /**
   * Sent synchronously like getExistingHeartbeat, and the caller owns the returned Response.
   */
  public Response getLastProcessedIdentifiers(String connectorName, String intTaskId) {
    this.init();
    ConnectorTaskData data = new ConnectorTaskData();
    data.setMethod("POST");
    data.setPath("/api/v1/cdl/getIdentifier");
    data.setServerName(getCDLRestServerLocation());
    data.setConnectorName(connectorName);
    data.setTaskId(intTaskId);
    Response response = this.makeRestCall(data.getPath(), data.getMethod(), data.getJSONString(), data.getServerName());
    return response;
  }

  /**
   * In asynchronous mode put blocks only if the queue is full, which an unbounded
   * LinkedBlockingQueue never is; an interrupt drops the message after logging it.
   */
  private void dispatch(RestData data) {
    if (asynchronous) {
      try {
        restDataQueue.put(data);
      }
      catch (InterruptedException e) {
        log.error("Error encountered during dispatch of message {}", data.getJSONString(), e);
      }
    }
    else {
      this.makeRestCall(data);
    }
  }

  private void checkRestClientClosed() {
    if (client == null || ((JerseyClient) client).isClosed()) {
      this.client = ClientBuilder.newClient();
    }
  }

  /**
   * Used for fire-and-forget requests: runtime failures from the client are logged and swallowed,
   * and the response is always closed because nothing is returned to a caller.
   */
  private void makeRestCall(RestData data) {
    Response response = null;
    this.checkRestClientClosed();
    try {
      if (data.getServerName() != null) {
        response = this.makeRestCall(data.getPath(), data.getMethod(), data.getJSONString(), data.getServerName());
      } else if (!isValidCdlRestServers) {
        log.error(
            "Invalid cdl.rest.servers in config properties, Unable to make rest call with path {}, method {}",
            data.getPath(), data.getMethod());
      } else {
        log.error("CDL services are DOWN, Unable to make rest call with path {}, method {}", data.getPath(), data.getMethod());
      }
    } catch (RuntimeException r) {
      log.error("Error making rest call with server {}, path {}, method {}", data.getServerName(), data.getPath(), data.getMethod(), r);
    }

    if (response != null && response.getStatus() == 404) {
      log.info("Server not found {}", data.getServerName());
    }
    if (response != null && response.getStatus() == 500) {
      log.info("Server error in server {} during request {}", data.getServerName(), data.toString());
    }
    if (response != null) {
      response.close();
    }
  }

  /**
   * Authentication is registered before the method switch, so every request to a CDL API path
   * carries it; an unsupported method returns null without sending anything.
   */
  public Response makeRestCall(String path, String method, String body, String server) {
    Response response = null;
    setCDLAuthentication(path);
    switch (method) {
      case "GET":
        response = doGet(path, server);
        break;
      case "POST":
        response = this.doPost(path, body, server);
        break;
      case "DELETE":
        response = this.doDelete(path, server);
        break;
      case "PUT":
        response = this.doPut(path, body, server);
        break;
      default:
        log.info("Request not sent because method {} is not implemented in this context", method);
    }
    return response;
  }

  /**
   * shutdownNow interrupts the listener blocked in take, which ends its loop; any requests still
   * queued at that point are never sent.
   */
  public void shutdown() {
    closed = true;
    if (service != null) {
      service.shutdownNow();
    }
    if (client != null) {
      client.close();
    }
  }

  private Response doPost(String path, String body, String serverName) {
    return client.target(serverName).path(path).request().post(Entity.json(body));
  }

  private Response doPut(String path, String body, String serverName) {
    return client.target(serverName).path(path).request().put(Entity.json(body));
  }

  private Response doDelete(String path, String serverName) {
    return client.target(serverName).path(path).request().delete();
  }

  private Response doGet(String path, String serverName) {
    return client.target(serverName).path(path).request().get();
  }

  private LinkedBlockingQueue<RestData> restDataQueue;
  private ExecutorService service;
  private boolean asynchronous;

  /**
   * Runs on the single executor thread and sends queued requests one at a time in arrival order,
   * so a slow server delays everything behind it.
   */
  private class RequestListener extends Thread {
    @Override
    public void run() {
      while (!closed) {
        RestData data;
        try {
          data = restDataQueue.take();
        }
        catch (InterruptedException e) {
          log.error("Error in heartbeat listener", e);
          if (service != null) {
            service.shutdown();
          }
          closed = true;
          continue;
        }
        makeRestCall(data);
      }
    }
  }

  /**
   * Boolean.parseBoolean gives false for an unset variable or any value other than "true" in any
   * case, and that turns Kerberos off. When it is on, the keytab is read from the KEYTAB_DEST
   * directory joined with keyTabFile. A missing file or any other failure here becomes a
   * ConnectException.
   */
  private void getSecurityConfig() {
    try {
      clusterSecurity = Boolean.parseBoolean(System.getenv("CLUSTER_SECURITY"));
      if (clusterSecurity) {
        this.principal = System.getenv("KEYTAB_SRC_PRINCIPAL");
        this.keytabPath = System.getenv("KEYTAB_DEST") + keyTabFile;
        Path checkpath = Paths.get(this.keytabPath);
        if (! Files.exists(checkpath)) {
          log.error("KeyTab file not found.");
          throw new FileNotFoundException("KeyTab file not found.");
        }
        this.keyTabContent = KerberosUtil.getKeytabContent(this.keytabPath);
      }
    } catch (Exception e) {
      log.error("CLUSTER_SECURITY is not set. Default is True.");
      throw new ConnectException("Unable to load keytab for cluster security", e);
    }
  }

  /**
   * A new Authenticator built from the principal and keytab content loaded by getSecurityConfig is
   * registered on the shared client. Paths outside /api/v1/cdl get no registration.
   */
  private void setCDLAuthentication(String path) {
    if (this.clusterSecurity && path.startsWith("/api/v1/cdl")) {
      this.client.register(new Authenticator(principal, keyTabContent));
      log.debug("Authentication set for rest call");
    }
  }
}

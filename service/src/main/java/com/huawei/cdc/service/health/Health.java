/*
 * Builds the health report of the CDL service. It asks the Kafka Connect REST API for connector
 * names and their statuses, opens a database entity manager to check the repository, and calls the
 * health endpoint of every configured CDL REST server. It then marks the whole report UP or DOWN.
 * The connector pass records whether Kafka Connect answered in the shared isConnectorUp flag,
 * which the final evaluation reads. Authorization headers for the peer calls are built once at
 * context startup by getSecurityConfig and reused on every later call.
 */
package com.huawei.cdc.service.health;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.json.JsonSanitizer;
import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.metadata.util.KerberosUtil;
import com.huawei.cdc.metadata.jpa.JPAEntityManager;
import com.huawei.cdc.service.health.model.CdcHealth;
import com.huawei.cdc.service.health.model.CdcServiceStatus;
import com.huawei.cdc.service.health.model.ConnectorStatus;
import com.huawei.cdc.service.health.model.ConnectsListResponse;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.persistence.PersistenceException;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@Component
public class Health {
    public static final Logger log = LoggerFactory.getLogger(Health.class);
    /**
     * Set only by getAllConnectorStatus and read by evaluateOverallHealth. getCdcHealthStatus is
     * synchronized so that concurrent reports cannot overwrite each other's flag between these two
     * steps.
     */
    private boolean isConnectorUp = false;
    /**
     * Stays null unless getSecurityConfig built Basic credentials. A request entity with null
     * headers sends no Authorization header.
     */
    private HttpHeaders httpHeaders = null;

    /**
     * Chooses https or http for calls to peer CDL REST servers. It has no effect on the Kafka
     * Connect calls, which always use http.
     */
    @Value("${server.ssl.enabled}")
    private boolean sslEnabled;

    /**
     * Runs once after construction. The rethrown exception makes bean creation fail, which stops
     * context startup. Only empty strings are rejected, not malformed server lists.
     */
    @PostConstruct
    public void validateMandatoryConfigurations() {
        // fail startup of REST service if natives and rest servers are undefined.
        if (CommonConfiguration.CDL_CONNECT_SERVERS.isEmpty()
                || CommonConfiguration.CDL_REST_SERVERS.isEmpty()) {
            RuntimeException exception = new RuntimeException(
                    "Locations of native (cdl.connect.servers) and CDL REST services (cdl.rest.servers) "
                            + "are not configured in config.properties.");
            log.error("Stopping Spring Rest Server", exception);
            throw exception;
        }
    }

    /**
     * Connectors are probed first because that step sets the flag that evaluateOverallHealth reads
     * at the end. CDL servers are added after the report is built, with empty maps, because the
     * add methods write into those maps.
     */
    public synchronized CdcHealth getCdcHealthStatus() {

        List<ConnectorStatus> connectorsStatus = getAllConnectorStatus();
        String cdcRepositoryStatus = getCdcRepositoryStatus();
        String kafkaServerStatus = getKafkaServerStatus();

        CdcHealth cdcHealth = CdcHealth.builder()
                .repositoryStatus(cdcRepositoryStatus)
                .kafkaServerStatus(kafkaServerStatus)
                .connectors(new HashMap<>())
                .cdcServerStatus(new HashMap<>())
                .build();

        cdcHealth.addConnector(connectorsStatus);
        cdcHealth.addCdcService(getCdcServiceHealth());
        evaluateOverallHealth(cdcHealth);
        return cdcHealth;
    }

    /**
     * Four checks decide the result, and any single failure gives DOWN: the repository is not UP,
     * Kafka is not UP, no CDL server reports UP, or Kafka Connect did not answer.
     */
    public void evaluateOverallHealth(CdcHealth cdcHealth) {
        if (!cdcHealth.getRepositoryStatus().equals("UP")
                || !cdcHealth.getKafkaServerStatus().equals("UP")
                || !cdcHealth.anyCdcServerAvailable()
                || !isConnectorUp()) {
            cdcHealth.setStatus("DOWN");
        } else {
            cdcHealth.setStatus("UP");
        }
    }

    private List<ConnectorStatus> getAllConnectorStatus() {
        // Reset first so that an UP left over from an earlier report cannot survive a pass in
        // which no server answers.
        setConnectorUp(false);
        //locate the kafka connect
        List<String> connectorUris =
                Arrays.stream(CommonConfiguration.CDL_CONNECT_SERVERS.split(","))
                        .map(location -> ("http://" + location.trim().replaceFirst("^[^/]+/", "") + "/connectors/")
                                .trim())
                        .collect(Collectors.toList());
        List<String> connectorsStatusUris = new ArrayList<>();
        // Locate uri of all running kafka connect instance. Should be able to run REST API to get the instance status.
        for (String connectorUri : connectorUris) {
            // Null means the request threw a RestClientException, which includes 4xx and 5xx
            // replies under RestTemplate's default error handler.
            ConnectsListResponse connectorResponse = getConnectorNames(connectorUri);
            if (connectorResponse != null) {
                if (connectorResponse.getResponseStatus() == HttpStatus.OK) {
                    connectorResponse
                            .getConnectorNames()
                            .forEach(connectorName -> connectorsStatusUris.add(
                                    connectorUri + connectorName + "/status"));
                    setConnectorUp(true);
                    // The break stops at the first server that answers 200, so only that server's
                    // connector list is used.
                    break;
                }
            }
        }
        List<ConnectorStatus> connectorStatusList = new ArrayList<>();
        // Get status of every connector.
        if (isConnectorUp()) {
            // Connectors whose status could not be fetched or parsed come back null and are left
            // out of the report.
            connectorsStatusUris.forEach(url -> {
                ConnectorStatus connectorStatus = getConnectorStatus(url);
                if (connectorStatus != null) {
                    connectorStatusList.add(connectorStatus);
                }
            });
        }
        return connectorStatusList;
    }

    /**
     * UP only if getEntityManager returns without a PersistenceException. Any other exception type
     * propagates to the caller.
     */
    private String getCdcRepositoryStatus() {
        JPAEntityManager dbEntityManager = new JPAEntityManager();
        try {
            dbEntityManager.getEntityManager();
            return "UP";
        } catch (PersistenceException persistenceException) {
            log.error("failed to established database connection",
                    persistenceException.getMessage());
        }
        return "DOWN";
    }

    /**
     * Fixed value: the Kafka check in evaluateOverallHealth never fails.
     */
    private String getKafkaServerStatus() {
        return "UP";
    }


    /**
     * Produces one entry per trimmed, comma-separated location. The only exception is a server
     * that answers with a success code other than 200, which returns null and is dropped.
     */
    private List<CdcServiceStatus> getCdcServiceHealth() {
        // locate the CDC REST servers
        List<String> cdcServiceLocations =
                Arrays.stream(CommonConfiguration.CDL_REST_SERVERS.split(","))
                        .map(String::trim)
                        .collect(Collectors.toList());
        List<CdcServiceStatus> serviceStatus = new ArrayList<>();

        cdcServiceLocations.forEach(
                url -> {
                    CdcServiceStatus s = getCdcServiceStatus(url);
                    if (s != null) {
                        serviceStatus.add(s);
                    }
                });
        return serviceStatus;
    }

    /**
     * The JSON array body is parsed by hand. The first and last characters are stripped, the rest
     * is split on commas, empty pieces are dropped, and one leading and one trailing quote are
     * removed from each piece. For example, ["a","b"] gives [a, b], and [] gives an empty list.
     */
    private ConnectsListResponse getConnectorNames(String uri) {
        RestTemplate restTemplate = new RestTemplate();
        try {
            ResponseEntity<String> response =
                    restTemplate.getForEntity(uri, String.class);
            return ConnectsListResponse.builder()
                    .requestUri(uri)
                    .responseStatus(response.getStatusCode())
                    .connectorNames(
                            Arrays.asList(
                                            response.getBody()
                                                    .substring(1, response.getBody().length() - 1)
                                                    .split(","))
                                    .stream()
                                    .filter(connectorName -> !connectorName.isEmpty())
                                    .map(
                                            connectorName -> connectorName.replaceAll("^\"|\"$", ""))
                                    .collect(Collectors.toList()))
                    .build();
        } catch (RestClientException exception) {
            log.error("kafka connect is down ", exception.getMessage());
        }
        return null;
    }

    /**
     * The body is passed through JsonSanitizer before Jackson maps it to ConnectorStatus. A
     * non-200 reply, a parse failure or any other exception all return null.
     */
    private ConnectorStatus getConnectorStatus(String uri) {
        RestTemplate restTemplate = new RestTemplate();
        try {
            ResponseEntity<String> response =
                    restTemplate.getForEntity(uri, String.class);

            if (response.getStatusCode() != HttpStatus.OK) {
                return null;
            }

            //get status from kafka connect status
            String responseBody = response.getBody();
            String sanitizedResponseBody = JsonSanitizer.sanitize(responseBody);
            try {
                ObjectMapper objectMapper = new ObjectMapper();
                ConnectorStatus connectorStatus = objectMapper.readValue(sanitizedResponseBody,
                        ConnectorStatus.class);
                return connectorStatus;

            } catch (JsonProcessingException e) {
                log.error("Invalid connector status payload" + e.getMessage());
            }


        } catch (Exception e) {
            log.error("Error fetching connector status for " + uri
                    + " Message: " + e.getMessage());
        }
        return null;
    }

    private CdcServiceStatus getCdcServiceStatus(String location) {

        RestTemplate restTemplate = new RestTemplate();
        // Needs a servlet request bound to the current thread, so this method works only while an
        // HTTP request is being handled.
        String requestUrl = ServletUriComponentsBuilder.fromCurrentRequestUri().toUriString();

        String path = null;
        try {
            path = new URI(requestUrl).getPath();
        } catch (URISyntaxException e) {
            log.error("Incorrect url from natives Spring boot : " + e.getMessage());
            return CdcServiceStatus.builder()
                    .location(location)
                    .status("DOWN")
                    .build();
        }

        // use Http/Https based on configuration.
        StringBuilder url = new StringBuilder(sslEnabled ? "https://" : "http://")
                .append(location)
                .append(path)
                .append("/cdl-service");
        try {
            HttpEntity<String> request = new HttpEntity<>(httpHeaders);
            ResponseEntity<String> response =
                    restTemplate.exchange(url.toString(),
                            HttpMethod.GET, request, String.class);
            if (response.getStatusCode() != HttpStatus.OK) {
                return null;
            }

            // Only a body that is exactly "UP" counts as UP. Anything else, including a null body,
            // is recorded as DOWN.
            String status = "UP".equals(response.getBody()) ? "UP" : "DOWN";

            return CdcServiceStatus.builder()
                    .location(location)
                    .status(status)
                    .build();

        } catch (Exception e) {
            log.error("Error fetching CDC service status for " + location + " Message: "
                    + e.getMessage());
        }
        return CdcServiceStatus.builder()
                .location(location)
                .status("DOWN")
                .build();
    }

    public boolean isConnectorUp() {
        return isConnectorUp;
    }

    public void setConnectorUp(boolean status) {
        isConnectorUp = status;
    }

    /**
     * Encodes "username:password" as UTF-8 and then base64. For example, "u" and "p" give the
     * header "Basic dTpw".
     */
    private HttpHeaders createHeaders(String username, String password) {
        String token = username + ":" + password;
        String authHeader = "";
        try {
            authHeader = "Basic " + DatatypeConverter.printBase64Binary(token.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            log.error("Failed to encode token.");
            throw new IllegalStateException("Cannot encode with UTF-8", ex);
        }

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Authorization", authHeader);
        return httpHeaders;
    }

    /**
     * Runs at context startup. Headers are set only when cluster security is on and the keytab
     * file exists; the credential sent is the keytab's base64 content. Any exception is logged,
     * not rethrown, so startup continues and peer calls go without an Authorization header.
     */
    @Bean
    public void getSecurityConfig() {
        try {
            if (CommonConfiguration.CLUSTER_SECURITY) {
                String principal = CommonConfiguration.CDL_PRINCIPAL;
                String keytabPath = CommonConfiguration.CDL_KEYTAB;

                Path checkpath = Paths.get(keytabPath);
                if (!Files.exists(checkpath)) {
                    log.error("KeyTab file not found.");
                    throw new FileNotFoundException("KeyTab file not found.");
                }
                httpHeaders = createHeaders(principal, KerberosUtil.getKeytabContent(keytabPath));
            }
        } catch (Exception e) {
            log.error("CLUSTER_SECURITY is not set. Default is True.");
        }
    }
}

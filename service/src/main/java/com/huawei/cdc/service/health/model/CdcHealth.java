/*
 * Health report serialized as JSON, with null fields left out and unknown properties ignored when
 * read. Connectors are keyed by connector name, and CDL servers by "server-N" in insertion order.
 * The add methods write into the maps, so both maps must be set before calling them.
 */
package com.huawei.cdc.service.health.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CdcHealth {

    @JsonProperty("cdl-health-status")
    private String status;

    @JsonProperty("connectors")
    private Map<String, ConnectorWorkerView> connectors;

    @JsonProperty("cdl-servers")
    Map<String, CdcServiceStatus> cdcServerStatus;

    @JsonProperty("cdl-repository")
    private String repositoryStatus;

    @JsonProperty("kafka-server")
    private String kafkaServerStatus;

    /**
     * A second status with the same name replaces the first one.
     */
    public void addConnector(ConnectorStatus connectorStatus) {
        connectors.put(connectorStatus.getName(),
                new ConnectorWorkerView(connectorStatus.getConnector()));
    }

    public void addConnector(List<ConnectorStatus> statusList) {
        statusList.forEach(s -> addConnector(s));
    }

    public void addCdcService(CdcServiceStatus serviceStatus) {
        // The key is taken from the current size: the first server is "server-0", the next
        // "server-1".
        cdcServerStatus.put("server-" + cdcServerStatus.size(), serviceStatus);
    }

    public void addCdcService(List<CdcServiceStatus> serviceStatusList) {
        serviceStatusList.forEach(s -> addCdcService(s));
    }

    /**
     * An empty map returns false, so a report with no CDL servers is DOWN.
     */
    public boolean anyCdcServerAvailable() {
        return cdcServerStatus.values().stream()
                .filter(e -> e.getStatus().equals("UP"))
                .count() > 0;

    }
}

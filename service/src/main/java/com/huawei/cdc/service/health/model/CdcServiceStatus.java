/*
 * Status of one CDL REST server: its location, serialized as "instance", and a status that Health
 * sets to "UP" or "DOWN".
 */
package com.huawei.cdc.service.health.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@SuperBuilder
@NoArgsConstructor
@Getter
@Setter
public class CdcServiceStatus {
    @JsonProperty("instance")
    private String location;

    @JsonProperty("status")
    private String status;
}

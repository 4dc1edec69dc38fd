/*
 * REST endpoints under /api/v1/cdl. /health returns the full report built by Health.
 * /health/cdl-service returns the literal "UP", which Health requests from each peer CDL server
 * and compares against "UP".
 */
package com.huawei.cdc.service.health.controller;

import com.huawei.cdc.service.health.Health;
import com.huawei.cdc.service.health.model.CdcHealth;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@RestController
@RequestMapping("/api/v1/cdl")
public class CDCHealthResource {
    @Autowired Health health;

    @GetMapping("/health")
    public @ResponseBody CdcHealth getCdcHealth() {
        return health.getCdcHealthStatus();
    }

    @GetMapping("/health/cdl-service")
    public @ResponseBody String getCdcServiceHealth() {
        return "UP";
    }
}

/*
 * String constants shared by health checks: endpoint paths plus the UP, DOWN and RUNNING status
 * values.
 */
package com.huawei.cdc.common.health.constants;

public class HealthConstants {

    public static final String HEALTH_URI = "/health";
    public static final String CDL_SERVICE_HEALTH = "/cdl-service";
    public static final String STATUS_UP = "UP";
    public static final String STATUS_DOWN = "DOWN";
    public static final String STATUS_RUNNING = "RUNNING";
}

/*
 * Lists the states an application can be in; getStatus returns the constant's name, except for
 * PARTIAL, which reads PARTIALLY RUNNING.
 */
package com.huawei.cdc.metadata.models;

public enum ApplicationStatus {
    NEW,
    BOOTING,
    STARTED,
    RUNNING,
    STOPPED,
    COMPLETED,
    PARTIAL,
    FAILED,
    PAUSED;

    public static final String PARTIALLY_RUNNING = "PARTIALLY RUNNING";

    public String getStatus() {
        if (this == PARTIAL) {
            return PARTIALLY_RUNNING;
        } else {
            return name();
        }

    }
}

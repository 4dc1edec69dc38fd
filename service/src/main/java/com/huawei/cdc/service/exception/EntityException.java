/*
 * Error catalogue for failures with stored entities and the servers the service calls. Codes map
 * to message templates and go to RestException, which fills in {0} and {1} or appends the
 * parameters.
 */
package com.huawei.cdc.service.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Error while working on a stored entity or with the servers the service calls (Kafka Connect,
 * the application launcher).
 */
public class EntityException extends RestException {

    private static final long serialVersionUID = 1L;

    /**
     * Each subclass has its own catalogue, so a code such as 101 can appear in another class with
     * its own text.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(101, "Invalid JSON input");
        MESSAGES.put(201, "Invalid source link");
        MESSAGES.put(202, "Invalid target link");
        // {0} is the server list and {1} the request.
        MESSAGES.put(302, "No CDL connect server is reachable among [{0}] for request {1}");
        MESSAGES.put(303, "CDL connect server replied with error code {0}: {1}");
        MESSAGES.put(304, "Could not read the reply of the CDL connect server");
        MESSAGES.put(305, "Failed to start application");
        MESSAGES.put(306, "Failed to stop application");
        MESSAGES.put(307, "Invalid execution environment");
        MESSAGES.put(308, "Length should be <= {0} for parameter {1}");
    }

    /**
     * An unknown code gives the message "Error " followed by the code.
     */
    public EntityException(int code, Object... params) {
        super(MESSAGES, code, params);
    }
}

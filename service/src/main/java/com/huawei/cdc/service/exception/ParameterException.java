/*
 * Catalogue of request parameter errors and of requests that name missing or duplicate entities.
 * It builds its message the same way as EntityException.
 */
package com.huawei.cdc.service.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Error in the parameters of a request, or a request naming something that does not exist.
 */
public class ParameterException extends RestException {

    private static final long serialVersionUID = 1L;

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        // Templates without braces get all parameters appended after ": ", joined by "->"; for
        // example code 103 with "name" gives "Invalid value for parameter: name".
        MESSAGES.put(101, "Invalid JSON input");
        MESSAGES.put(102, "Mandatory parameter is missing");
        MESSAGES.put(103, "Invalid value for parameter");
        MESSAGES.put(104, "Job definition does not exist");
        MESSAGES.put(105, "Job definition already exists");
        MESSAGES.put(106, "Link does not exist");
        // {0} is the job name; 108 and 109 differ only in which link is missing.
        MESSAGES.put(108, "Source link of job {0} does not exist");
        MESSAGES.put(109, "Target link of job {0} does not exist");
        MESSAGES.put(110, "Link already exists");
        MESSAGES.put(111, "Job execution log does not exist");
        MESSAGES.put(112, "No running job execution found");
        MESSAGES.put(113, "Execution environment already exists");
        MESSAGES.put(114, "Execution environment does not exist");
        MESSAGES.put(309, "Last processed record identifier is empty");
        MESSAGES.put(310, "Task status is empty");
        MESSAGES.put(403, "Permission denied");
    }

    /**
     * Parameters past the second are dropped for templates with placeholders.
     */
    public ParameterException(int code, Object... params) {
        super(MESSAGES, code, params);
    }
}

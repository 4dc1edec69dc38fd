package com.huawei.cdc.service.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Failed test of a link or an execution environment: the parameters are its name and type, and
 * the cause, when given, becomes the extra message.
 */
public class ValidationException extends RestException {

    private static final long serialVersionUID = 1L;

    private static final Map<Integer, String> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(301, "Connection test failed for {0} of type {1}.");
        MESSAGES.put(305, "Driver for {0} of type {1} could not be loaded.");
    }

    public ValidationException(int code, String name, String type) {
        super(MESSAGES, code, name, type);
    }

    public ValidationException(int code, String name, String type, String detail) {
        super(MESSAGES, code, name, type);
        setExtraMessage(detail);
    }
}

package com.huawei.cdc.service.exception;

import com.huawei.cdc.service.util.RestConstants;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Unchecked error of the REST service that carries a CDL error code. The message is taken from the
 * code catalogue of the subclass, with the constructor parameters filled in or appended; an extra
 * message, when set, is appended to it. The stack trace is handed out only when get.trace is TRUE.
 */
public class RestException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    private String extraMessage;

    protected RestException(Map<Integer, String> catalogue, int code, Object... params) {
        super(format(catalogue, code, params));
        this.code = code;
    }

    private static String format(Map<Integer, String> catalogue, int code, Object... params) {
        String template = catalogue.getOrDefault(code, "Error " + code);
        if (!template.contains("{")) {
            // A template without placeholders is followed by all parameters, joined by "->".
            return params.length == 0 ? template : template + ": " + join(params);
        }
        // {0} and {1} stand for the first and the second parameter.
        return MessageFormat.format(template, param(params, 0), param(params, 1));
    }

    private static String join(Object[] params) {
        return Arrays.stream(params).map(String::valueOf).collect(Collectors.joining("->"));
    }

    private static String param(Object[] params, int index) {
        return index < params.length ? String.valueOf(params[index]) : "";
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return extraMessage == null ? super.getMessage() : super.getMessage() + " " + extraMessage;
    }

    public String getExtraMessage() {
        return extraMessage;
    }

    public void setExtraMessage(String extraMessage) {
        this.extraMessage = extraMessage;
    }

    public String getTrace() {
        return getTrace(getStackTrace());
    }

    /**
     * Renders the frames one per line, or gives "" when get.trace is not TRUE.
     */
    public static String getTrace(StackTraceElement[] stackTrace) {
        if (!RestConstants.IS_TRACE_ENABLED || stackTrace == null) {
            return "";
        }
        return Arrays.stream(stackTrace).map(String::valueOf).collect(Collectors.joining("\n"));
    }
}

package com.huawei.cdc.service.util;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Constants shared by the REST service.
 */
public final class CommonConstants {

    /**
     * One mapper for the whole service; ObjectMapper is thread-safe once configured.
     */
    public static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    public static final String NEWLINE = "\n";

    private CommonConstants() {
    }
}

package com.huawei.cdc.common.metadata.models;

import org.json.JSONObject;

/**
 * Data sent to the CDL REST service: the JSON body and where it goes.
 */
public interface RestData {

    String getJSONString();

    String getServerName();

    String getMethod();

    String getPath();

    /**
     * One JSON pair, {@code "key":"value"}, with the value's text quoted and escaped.
     */
    default String getKeyValue(String key, Object value) {
        return JSONObject.quote(key) + ":" + JSONObject.quote(String.valueOf(value));
    }
}

/*
 * Static helpers that read caller details from an HttpServletRequest and JSON-escape mapping
 * inputs in place. Client IP and user name fall back to an empty string for a null request, and
 * instance IP reverse-resolves the local address. The escaping path walks the "inputs" list and
 * rewrites the "value" entry of each input whose name is one of seven mapping keys.
 */
package com.huawei.cdc.service.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.minidev.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestUtil {
    public static final Logger log = LoggerFactory.getLogger(RequestUtil.class);

    public static String getClientIp(HttpServletRequest request) {
        String remoteAddr = "";
        if (request != null) {
            // The header is returned unparsed, and only a null or empty header falls back to
            // getRemoteAddr.
            remoteAddr = request.getHeader("X-FORWARDED-FOR");
            if (remoteAddr == null || ("".equals(remoteAddr))) {
                remoteAddr = request.getRemoteAddr();
            }
        }
        return remoteAddr;
    }

    public static String getInstanceIp(HttpServletRequest request) {
        String localAddr = "";
        if (request != null) {
            localAddr = request.getLocalAddr();
        }
        return getHostName(localAddr);
    }

    public static String getUserName(HttpServletRequest request) {
        String userName = "";
        if (request != null && request.getUserPrincipal() != null) {
            userName = request.getUserPrincipal().getName();
        }
        return userName;
    }

    private static String getHostName(String ipAddr) {
        String hostname = "";
        try {
            // getHostName does a reverse lookup and returns the textual address when no name is
            // found, so the result may still be an IP.
            InetAddress addr = InetAddress.getByName(ipAddr);
            hostname = addr.getHostName();
        } catch (UnknownHostException e) {
            log.error("Failed to get Host address {}", e.toString());
            hostname = ipAddr;
        }
        return hostname;
    }

    public static void escapeDoubleQuotesInTopicTableMapping(Map<String, Object> value) {
        if (value != null) {
            // A missing "inputs" key skips the walk, while a non-List value throws
            // ClassCastException.
            List<Map<String, String>> inputs = (List<Map<String, String>>) value.get("inputs");
            if (inputs != null) {
                for (Map<String, String> map : inputs) {
                    // Each input needs a "name", since switching on a null string throws
                    // NullPointerException.
                    String name = map.get("name");
                    switch (name) {
                        case "topic.table.mapping":
                        case "table.alt.pk":
                        case "table.hudi.partition.mapping":
                        case "hive.table.name.mapping":
                        case "transformer.sql.mapping":
                        case "hudi.custom.config":
                        case "table.primarykey.mapping":
                            escape(map);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static void escape(Map<String, String> map) {
        map.forEach((param, value) -> {
            // A map without a "value" entry stays unchanged.
            if (param.equals("value")) {
                escape(map, value);
            }
        });
    }

    private static void escape(Map<String, String> map, String value) {
        JSONObject jsonObject = new JSONObject();
        // Escapes quotes, backslashes and control characters, so {"a":"b"} is stored as
        // {\"a\":\"b\"}.
        String escapedTopicTableMapping =  JSONObject.escape(value);
        map.put("value", escapedTopicTableMapping);
    }
}

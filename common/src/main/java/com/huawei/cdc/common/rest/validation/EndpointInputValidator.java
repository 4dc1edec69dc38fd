/*
 * Static checks for values arriving at REST endpoints, in three kinds: void validate methods that
 * throw BadRequestException (or ConfigException for the Oracle payload) on bad input, boolean
 * predicates that only report a result, and message builders that produce the error text the
 * throwing checks use. The special-character and IP patterns come from CommonConfiguration and are
 * compiled once into static fields, while the URI, boolean, auth-type and memory patterns are
 * compiled on each call. The class holds no mutable state, so every method can be called in any
 * order from any thread.
 */
package com.huawei.cdc.common.rest.validation;

import com.huawei.cdc.common.conf.CommonConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.BadRequestException;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.apache.kafka.common.config.ConfigException;
import org.eclipse.jetty.util.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EndpointInputValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(EndpointInputValidator.class);

    /**
     * A date is required, and a time part is optional; it may be preceded by a space, '-' or 'T',
     * needs hours and minutes, and may add seconds and then milliseconds.
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd"
            + "[[ ]['-']['T']HH:mm[:ss][.SSS]]");

    /**
     * Holds exact uppercase method names in an unmodifiable list, so a lowercase "get" is not
     * found by contains.
     */
    public static final List<String> HTTP_METHODS = Collections
            .unmodifiableList(
                    Arrays.asList("GET", "HEAD", "POST", "PUT", "DELETE", "CONNECT", "OPTIONS", "TRACE"));

    private static final Pattern NO_SPECIAL_CHAR_PATTERN = Pattern.compile(CommonConfiguration.NO_SPECIAL_CHAR_REGEX);
    private static final Pattern NO_SPECIAL_CHAR_ID_PATTERN = Pattern.compile(CommonConfiguration.NO_SPECIAL_CHAR_ID_REGEX);
    private static final Pattern IP_PATTERN = Pattern.compile(CommonConfiguration.IP_REGEX);

    /**
     * Null or empty timestamps are accepted without parsing; only text that the formatter rejects
     * becomes a BadRequestException naming the parameter.
     */
    public static void validateDateFormat(String paramName, String timestamp) {
        try {
            if (timestamp != null && !timestamp.isEmpty()) {
                FORMATTER.parse(timestamp);
            }
        } catch (DateTimeException e) {
            LOGGER.error("Error while parsing date/timestamp!", e);
            throw new BadRequestException("Value '" + timestamp + "' for " + paramName
                    + " is invalid format! Use yyyy-MM-dd[['-']['T']HH:mm[:ss][.SSS]]");
        }
    }

    public static String getNumericViolationMessage(String param, String value) {
        return "Value '" + value + "' for parameter '" + param + "' must be numeric!";
    }

    public static String getRegexViolationMessage(String param, String value) {
        return "Value '" + value + "' for parameter '" + param + "' must not be empty or "
                + "contain space/special characters.";
    }

    public static String getNonNegativeViolationMessage(String param, String value) {
        return "Value '" + value + "' for parameter '" + param + "' must be non-negative!";
    }

    public static void validateUri(String uri) {
        try {
            // Decoding happens before matching, so percent-encoded characters are checked against
            // URI_REGEX in their decoded form, and the error message shows the decoded text.
            String decodedUri = URLDecoder.decode(uri, StandardCharsets.UTF_8.name());
            Pattern pattern = Pattern.compile(CommonConfiguration.URI_REGEX);
            Matcher matcher = pattern.matcher(decodedUri);
            if (!matcher.matches()) {
                throw new BadRequestException("Invalid URI '" + decodedUri + "'");
            }
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Unsupported Encoding: ", e);
        }
    }

    /**
     * Checks entries in map iteration order and stops at the first failing value, since the
     * exception ends the loop.
     */
    public static void validateNonEmptyNoSpecialCharacters(Map<String, String> paramToValueMap) {
        for (Map.Entry<String, String> paramToValueEntry : paramToValueMap.entrySet()) {
            validateNonEmptyNoSpecialCharacters(paramToValueEntry.getKey(), paramToValueEntry.getValue());
        }
    }

    public static void validateNonEmptyNoSpecialCharacters(String param, String value) {
        // Only "lazy.uid" and "job-log-id" use the ID pattern; every other parameter name falls to
        // the general no-special-character pattern.
        switch (param) {
            case "lazy.uid":
            case "job-log-id":
                validate(param, value, NO_SPECIAL_CHAR_ID_PATTERN);
                break;
            default:
                validate(param, value, NO_SPECIAL_CHAR_PATTERN);
                break;
        }
    }

    private static void validate(String param, String value, Pattern pattern) {
        // The literal text "null" is rejected like a missing value, and in both cases the message
        // prints null rather than the input.
        if (value == null || value.equals("null")) {
            throw new BadRequestException(getRegexViolationMessage(param, null));
        } else {
            Matcher matcher = pattern.matcher(value);
            if (!matcher.matches()) {
                throw new BadRequestException(getRegexViolationMessage(param, value));
            }
        }
    }

    /**
     * Accepts 0 through 65535 inclusive; text such as "abc" or "8080 " fails Integer.valueOf and
     * returns false instead of throwing.
     */
    public static boolean isValidPort(String port) {
        try {
            final int intPort = Integer.valueOf(port);
            if (intPort < 0 || intPort > 65535) {
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isValidURL(String endpoint) {

        UrlValidator urlValidator = new UrlValidator();
        return  urlValidator.isValid(endpoint);
    }

    public static boolean isValidHostOrIp(String host) {
        // Despite the name, a host counts as valid only if it matches IP_REGEX.
        return IP_PATTERN.matcher(host).matches();
    }

    public static boolean validateBootstrapServers(String bootstrapServers) {
        return validateServers(bootstrapServers);
    }

    public static boolean validateCDLRestServers(String cdcRestServers) {
        return validateServers(cdcRestServers);
    }

    public static boolean validateHiveUri(String hiveUri) {
        return validateServers(hiveUri);
    }

    /**
     * Each comma-separated entry must be host:port. For "h:1,h2" the second entry has no colon, so
     * indexOf gives -1 and substring(0, -1) throws, which returns false. An empty input splits to
     * one empty entry and fails the same way. The first failing entry stops the loop.
     */
    private static boolean validateServers(String servers) {
        String[] severs = servers.split(",");
        boolean isValid = true;
        for (String server : severs) {
            try {
                String host = server.substring(0, server.indexOf(":"));

                if (!isValidHostOrIp(host)) {
                    isValid = false;
                    break;
                }

                // Everything after the first colon is taken as the port, so "h:1:2" yields "1:2",
                // which isValidPort rejects.
                String port = server.substring(server.indexOf(":") + 1);

                if (!isValidPort(port)) {
                    isValid = false;
                    break;
                }
            } catch (StringIndexOutOfBoundsException e) {
                return false;
            }
        }
        return isValid;
    }

    public static boolean isTrueOrFalse(String value) {
        // Case-insensitive, so "TRUE" and "False" pass, but surrounding spaces do not.
        Pattern pattern = Pattern.compile("true|false", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(value);
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }

    public static boolean validateAuthType(String authType) {
        // Case-sensitive full match, so "Kerberos" is rejected.
        Pattern pattern = Pattern.compile("simple|kerberos");
        Matcher matcher = pattern.matcher(authType);
        if (!matcher.matches()) {
            return false;
        }
        return true;
    }

    /**
     * The numeric check runs first, but NumberUtils.isParsable also accepts decimals, so "1.5" or
     * a value beyond int range passes it and then fails Integer.valueOf, producing the numeric
     * message rather than the non-negative one.
     */
    public static void validateNonNegative(String param, String value) {
        validateNumeric(param, value);
        try {
            if (Integer.valueOf(value) < 0) {
                throw new BadRequestException(getNonNegativeViolationMessage(param, value));
            }
        } catch (NumberFormatException e) {
            throw new BadRequestException(getNumericViolationMessage(param, value));
        }
    }

    public static void validateNumeric(String param, String value) {
        if (!NumberUtils.isParsable(value)) {
            throw new BadRequestException(getNumericViolationMessage(param, value));
        }
    }

    public static String getLengthViolationMessage(int length) {
        // For 255 this yields "(Length should be <= 255)", meant to be appended to another
        // message.
        return "(" + "Length should be <= " + length + ")";
    }

    public static String getAllowedSetViolation(String param, Object obj) {
        // The allowed set is rendered through obj's toString, so a List prints as "[a, b]".
        return "Query parameter '" + param + "' must be from among " + obj;
    }

    public static void validateMysqlRestartTaskPayload(String param, String value) {
        switch (param) {

            case "file":
                validateNonEmptyNoSpecialCharacters(param, value);
                break;
            case "pos":
                validateNonNegative(param, value);
                break;
            // Unknown payload keys are only logged at debug level and not rejected.
            default:
                LOGGER.debug("{} is not supported", param);
        }
    }

    public static void validateOracleRestartTaskPayload(String param, String value) {
        // Unlike the other payload checks, a missing value raises a ConfigException here, and only
        // non-empty values reach the non-negative check.
        if (value == null || value.isEmpty()) {
            throw new ConfigException("Invalid Parameter Error " + param);
        } else {
            validateNonNegative(param, value);
        }

    }

    public static void validatePostgresRestartTaskPayload(String param, String value) {
        switch (param) {

            case "txId":
                validateNonNegative(param,value);
                break;
            case "lsn":
                // An lsn only has to be parsable as a number, while txId must also be a
                // non-negative int.
                validateNumeric(param, value);
                break;
            default:
                LOGGER.debug("{} is not supported", param);
        }

    }
    public static boolean isExceedsThreshold(String paramValue, int threshold){
        // Null never exceeds the threshold; for a 300-character value and threshold 255 the result
        // is true.
        return paramValue!=null?paramValue.length() > threshold:false;
    }

    public static boolean isvalidMemoryFormat(String value) {
        // The (?i) flag applies only to the suffix, so "512M" and "2g" match, while "1.5g" and
        // "512" do not.
        Pattern pattern = Pattern.compile("[0-9]+(?i)(g|m)");
        return pattern.matcher(value).matches();
    }

    public static boolean isValidHiveEnv(String hiveEnv){
        // Null, blank or "MRS" in any letter case is accepted, and any other value is rejected.
        if(hiveEnv==null || StringUtil.isBlank(hiveEnv) || hiveEnv.equalsIgnoreCase("MRS"))
            return true;
        return false;
    }
}

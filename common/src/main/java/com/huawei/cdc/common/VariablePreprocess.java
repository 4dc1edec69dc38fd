/*
 * Expands placeholders in a path or name template using values from a Kafka Connect Struct change
 * record. preprocess first normalizes the leading slash, then substitutes ${datastore},
 * ${tableName} and ${schemaName}. It then expands the processTime, field and changeTime functions,
 * each in its own regex pass. Which record fields are read depends on whether the configured
 * message format is ogg; that choice is cached in isOggType, which the function helpers read.
 */
package com.huawei.cdc.common;

import com.huawei.cdc.common.conf.CommonConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.connect.data.Struct;

public class VariablePreprocess {

    private Pattern processTimePattern;

    private Pattern fieldNamePattern;

    private Pattern changeTimePattern;

    /**
     * This field is package-visible and is overwritten by every preprocess call, and a null
     * configuration yields default.
     */
    String messageFormat;

    private boolean isOggType;

    public VariablePreprocess() {
        // Each pattern captures a whole placeholder, and the lazy .+? stops at the first closing
        // ), so ${field(a)}${field(b)} yields two separate matches.
        this.processTimePattern = Pattern.compile("(\\$\\{processTime\\(.+?\\)\\})");
        this.fieldNamePattern = Pattern.compile("(\\$\\{field\\(.+?\\)\\})");
        this.changeTimePattern = Pattern.compile("(\\$\\{changeTime\\(.+?\\)\\})");
    }

    /**
     * Order matters. isOggType is refreshed from the configured message format on every call,
     * before the ${tableName}, field and changeTime steps read it.
     */
    public String preprocess(String str, Struct structValue, boolean appendSlash) {
        str = appendSlash(str, appendSlash);

        str = replaceDatastoreValue(str, structValue);

        messageFormat = CommonConfiguration.MESSAGE_FORMAT != null ?
                CommonConfiguration.MESSAGE_FORMAT : SchemaConst.DEFAULT_SCHEMA_TYPE;
        isOggType = messageFormat.equals(SchemaConst.OGG_SCHEMA_TYPE);

        if (str.contains("${tableName}")) {

            String tableNameString = isOggType ? SchemaConst.TABLE_FIELD : SchemaConst.DDL_OBJECT_NAME_FIELD;


            // In the default format, row operations carry the table in TABLE_NAME, while any other
            // operation uses OBJECT_NAME.
            if (!isOggType) {
                String operation = structValue.getString(SchemaConst.OPERATION_FIELD);
                if (operation.equals(SchemaConst.OPERATION_INSERT)
                        || operation.equals(SchemaConst.OPERATION_UPDATE)
                        || operation.equals(SchemaConst.OPERATION_DELETE)) {
                    tableNameString = SchemaConst.TABLE_NAME_FIELD;
                }
            }

            // A value like ORDERS,P1 becomes ORDERS/P1 at the first ${tableName} and ORDERS_P1 at
            // every later one. Parts after the second comma are dropped in the first form only.
            final String[] tableAndPartition = structValue.getString(tableNameString).split(",");
            String tableName = tableAndPartition[0];
            //replace for partition info, 0 for table, 1 for partition
            if (tableAndPartition.length > 1) {
                tableName = tableName + "/" + tableAndPartition[1];
            }
            // quoteReplacement stops any $ or backslash in the table name from being read as a
            // group reference.
            str = str.replaceFirst("\\$\\{tableName\\}", Matcher.quoteReplacement(tableName));

            str = str.replaceAll("\\$\\{tableName\\}",
                    Matcher.quoteReplacement(structValue.getString(tableNameString).replace(",", "_")));
        }

        str = replaceScnAndSchemaName(str, structValue);

        Matcher nowMatcher = processTimePattern.matcher(str);
        StringBuffer newStr = new StringBuffer();
        while (nowMatcher.find()) {
            String nowFunction = nowMatcher.group(1);
            String value = processNowFunction(nowFunction);
            nowMatcher.appendReplacement(newStr, value);
        }
        nowMatcher.appendTail(newStr);
        str = newStr.toString();

        Matcher fieldMatcher = fieldNamePattern.matcher(str);
        newStr = new StringBuffer();
        while (fieldMatcher.find()) {
            String fieldFunction = fieldMatcher.group(1);
            String value = processFieldFunction(fieldFunction, structValue);
            // A null field value is written as an empty string.
            fieldMatcher.appendReplacement(newStr, Matcher.quoteReplacement(value == null ? "" : value));
        }
        fieldMatcher.appendTail(newStr);
        str = newStr.toString();

        Matcher changeTimeMatcher = changeTimePattern.matcher(str);
        newStr = new StringBuffer();
        while (changeTimeMatcher.find()) {
            String fieldFunction = changeTimeMatcher.group(1);
            String value = processChangeTimeFunction(fieldFunction, structValue);
            changeTimeMatcher.appendReplacement(newStr, value);
        }
        changeTimeMatcher.appendTail(newStr);
        str = newStr.toString();
        return str;
    }

    /**
     * Adds a leading slash when one is asked for and absent, or removes exactly one when none is
     * asked for: a with true gives /a, and //a with false gives /a.
     */
    private String appendSlash(String str, boolean appendSlash) {
        if (!str.startsWith("/") && appendSlash) {
            str = "/" + str;
        } else if (str.startsWith("/") && !appendSlash) {
            str = str.substring(1);
        }
        return str;
    }

    private String replaceDatastoreValue(String str, Struct structValue) {
        if (str.contains("${datastore}")) {
            str = str.replaceAll("\\$\\{datastore\\}",
                    Matcher.quoteReplacement(structValue.getString(SchemaConst.DATA_STORE).toLowerCase(Locale.ENGLISH)));
        }

        return str;
    }

    private String replaceScnAndSchemaName(String str, Struct structValue) {
        if (str.contains("${schemaName}")) {
            str = str.replaceAll("\\$\\{schemaName\\}",
                    Matcher.quoteReplacement(structValue.getString(SchemaConst.SEG_OWNER_FIELD)));
        }
        return str;
    }

    private String processNowFunction(String function) {
        // Takes the text up to the first ) as a SimpleDateFormat pattern, so
        // ${processTime(yyyyMMdd)} formats the current time as year, month and day digits in the
        // JVM default time zone.
        String pattern = StringUtils.substringBetween(function, "processTime(", ")");
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(new Date());
    }

    private String processFieldFunction(String function, Struct structValue) {
        final String fieldName = StringUtils.substringBetween(function, "field(", ")");

        // Reads the isOggType value left by the latest preprocess call, which selects the after
        // struct for ogg and data otherwise.
        String afterDataString = isOggType ? SchemaConst.AFTER_DATA_ROW_FIELD : SchemaConst.DATA_ROW_FIELD;

        Struct data = structValue.getStruct(afterDataString);
        return data.getString(fieldName);
    }

    private String processChangeTimeFunction(String function, Struct structValue) {
        String pattern = StringUtils.substringBetween(function, "changeTime(", ")");
        String timestampTypeString = isOggType ? SchemaConst.OP_TS_FIELD : SchemaConst.TIMESTAMP_FIELD;

        // The field must hold a java.util.Date, as Kafka Connect's Timestamp logical type does; it
        // is op_ts for ogg and TIMESTAMP otherwise.
        Date timestamp = (Date) structValue.get(timestampTypeString);

        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        return dateFormat.format(timestamp);
    }

}

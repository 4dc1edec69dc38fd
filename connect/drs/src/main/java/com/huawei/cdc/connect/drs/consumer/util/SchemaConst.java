/*
 * Holds shared constants: type-name strings, Kafka Connect schemas for timestamps and a field-less
 * struct, and punctuation strings. As interface fields they are implicitly public, static and
 * final.
 */
package com.huawei.cdc.connect.drs.consumer.util;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Timestamp;

public interface SchemaConst {
    String BIT_TYPE = "BIT";
    String INT_TYPE = "INT";
    String FLOAT_TYPE = "FLOAT";
    String DOUBLE_TYPE = "DOUBLE";
    String DECIMAL_TYPE = "DECIMAL";
    String BINARY_TYPE = "BINARY";
    String VARBINARY_TYPE = "VARBINARY";
    String TEXT_TYPE = "TEXT";
    String CHAR_TYPE = "CHAR";
    String VARCHAR_TYPE = "VARCHAR";
    String CLOB_TYPE = "CLOB";
    String BLOB_TYPE = "BLOB";
    String DATE_TYPE = "DATE";
    String TIME_TYPE = "TIME";
    String DATETIME_TYPE = "DATETIME";
    String TIMESTAMP_TYPE = "TIMESTAMP";


    /**
     * Timestamp logical type stored as INT64 milliseconds; this optional variant accepts null
     * values, while the next one does not.
     */
    Schema OPTIONAL_TIMESTAMP_SCHEMA = Timestamp.builder().optional().build();
    Schema TIMESTAMP_SCHEMA = Timestamp.builder().build();
    /**
     * Struct schema named EMPTY with no fields, marked optional so a null value passes validation.
     */
    public Schema EMPTY_SCHEMA = SchemaBuilder.struct().name("EMPTY")
        .optional().build();


    String DOT = ".";
    String EMPTY = "";
    String SPACE = " ";
    String BACKTICK = "`";
}

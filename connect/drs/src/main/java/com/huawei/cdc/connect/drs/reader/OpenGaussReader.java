/*
 * Turns one DRS JSON message from an openGauss source into a CDL message struct, or returns null
 * when the message is to be skipped. read parses the record text to a map and checks the DDL flag.
 * For DDL it parses the SQL text and hands the operation to the formatter's DDL builder; otherwise
 * it builds the DML struct. For DML, getImageStruct makes the after and before images: it types
 * each field through getColumnSchema and converts each value through getColumnValue, which calls
 * getColumnSchema again, so a field's schema and value agree. The formatter then derives the
 * unique image, the message schema and the final struct from these images.
 */
package com.huawei.cdc.connect.drs.reader;

import com.huawei.cdc.connect.drs.consumer.parser.DRSToCDLMessageFormatter;
import com.huawei.cdc.connect.drs.consumer.util.DrsMessageConst;
import com.huawei.cdc.connect.drs.consumer.util.MysqlDataTypes;
import com.huawei.cdc.connect.drs.opengauss.OpenGaussDataTypes;
import com.huawei.cdc.connect.drs.parser.DrsCommonUtil;
import com.huawei.cdc.parser.java.mysql.MySQLDDLParser;
import com.huawei.cdc.parser.operations.ddl.DDLOperation;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads DRS messages of an openGauss source: column types come from "columnType" and are
 * mapped with the openGauss type names.
 */
public class OpenGaussReader implements Reader {

    private static final Logger log = LoggerFactory.getLogger(OpenGaussReader.class);

    /**
     * Passed as the datastore type to both formatter builders; the connector test expects
     * DATA_STORE "OPENGAUSS" from it.
     */
    private static final String DATASTORE_TYPE = "opengauss";

    private final DrsCommonUtil drsCommonUtil = new DrsCommonUtil();

    private final DRSToCDLMessageFormatter formatter = new DRSToCDLMessageFormatter();

    /**
     * openGauss DDL text also goes through this MySQL grammar parser, together with the message's
     * database name.
     */
    private final MySQLDDLParser ddlParser = new MySQLDDLParser();

    @Override
    public Struct read(ConsumerRecord<String, String> record, String heartbeatIdentifier) {
        Map<String, Object> drsMessage = drsCommonUtil.parseStringToMap(record.value(), record.offset(),
                record.key(), record.partition());
        // A null map makes read return null, so the record is skipped and produces no output.
        if (drsMessage == null) {
            return null;
        }
        String database = (String) drsMessage.get(DrsMessageConst.DRS_DATABASE_NAME_FIELD);
        String table = (String) drsMessage.get(DrsMessageConst.DRS_TABLE_NAME_FIELD);
        try {
            // String.valueOf accepts the flag as a JSON boolean or as a string; a missing flag
            // gives "null", which parses as false, so the message is handled as DML.
            if (Boolean.parseBoolean(String.valueOf(drsMessage.get(DrsMessageConst.DRS_DDL_FLAG_FIELD)))) {
                DDLOperation ddlOperation = (DDLOperation) ddlParser.parseStatement(
                        (String) drsMessage.get(DrsMessageConst.DRS_SQL_REDO_FIELD), database);
                // A null operation is a statement kind the parser does not capture; it is logged
                // at info level and skipped rather than failing.
                if (ddlOperation == null) {
                    log.info(DrsCommonUtil.MESSAGE + " is a DDL that is not captured.", record.offset(),
                            record.key(), record.partition());
                    return null;
                }
                return formatter.getCDLDDLMessageStruct(drsMessage, DATASTORE_TYPE, table, ddlOperation);
            }
            return getDMLStruct(drsMessage, database, table, heartbeatIdentifier);
        } catch (RuntimeException e) {
            log.error(DrsCommonUtil.MESSAGE + " couldn't be formatted.", record.offset(), record.key(),
                    record.partition(), e);
            return null;
        }
    }

    private Struct getDMLStruct(Map<String, Object> drsMessage, String database, String table,
            String heartbeatIdentifier) {
        String operationType = (String) drsMessage.get(DrsMessageConst.DRS_OPERATION_TYPE_FIELD);
        // "columnType" maps each column name to its openGauss type name and gives the fields of
        // both images.
        Map<String, String> columnTypes = (Map<String, String>) drsMessage.get(DrsMessageConst.DRS_COLUMN_TYPE_FIELD);
        // As for MySQL: DELETE has no after image and INSERT no before image.
        Struct dataStruct = "DELETE".equalsIgnoreCase(operationType) ? null
                : getImageStruct("data", columnTypes, drsMessage.get(DrsMessageConst.DRS_DATA_ROW_FIELD));
        // Any type other than INSERT or DELETE, such as UPDATE, gets both images.
        Struct beforeStruct = "INSERT".equalsIgnoreCase(operationType) ? null
                : getImageStruct("before", columnTypes,
                drsMessage.get(DrsMessageConst.DRS_BEFORE_DATA_ROW_FIELD));
        Struct uniqueStruct = formatter.getUniqueDataStruct(operationType, drsMessage, dataStruct, beforeStruct);
        // The transaction struct has an empty schema named "transaction", so no transaction data
        // is carried for openGauss.
        Struct transactionStruct = new Struct(SchemaBuilder.struct().name("transaction").build());
        Map<String, String> segOwnerTableName = new HashMap<>();
        segOwnerTableName.put("database", database);
        segOwnerTableName.put("table", table);
        Schema schema = formatter.getDMLSchema(segOwnerTableName, uniqueStruct, dataStruct, beforeStruct,
                transactionStruct.schema(), heartbeatIdentifier);
        // The keys name the struct fields the formatter fills; an image that is null here stays
        // null in the output.
        Map<String, Struct> structMap = new HashMap<>();
        structMap.put("data", dataStruct);
        structMap.put("before", beforeStruct);
        structMap.put("unique", uniqueStruct);
        structMap.put("transaction", transactionStruct);
        return formatter.getDMLStruct(schema, DATASTORE_TYPE, drsMessage, table, structMap, heartbeatIdentifier);
    }

    /**
     * Builds the image from the first row only; every column of "columnType" is optional.
     */
    private Struct getImageStruct(String name, Map<String, String> columnTypes, Object rows) {
        // Only the first element of the row list is read. Columns the row omits stay unset and
        // read as null: an old row {"id":"7","label":"bolt"} gives a before image with ok and at
        // null.
        Map<String, String> row = ((List<Map<String, String>>) rows).get(0);
        SchemaBuilder builder = SchemaBuilder.struct().name(name).optional();
        // Fields come from "columnType", not from the row, so both images have the same fields
        // even when a row lists fewer columns.
        for (Map.Entry<String, String> columnType : columnTypes.entrySet()) {
            builder.field(columnType.getKey(), getColumnSchema(columnType.getValue()));
        }
        Struct struct = new Struct(builder.build());
        for (Map.Entry<String, String> column : row.entrySet()) {
            struct.put(column.getKey(), getColumnValue(columnTypes.get(column.getKey()), column.getValue()));
        }
        return struct;
    }

    private Schema getColumnSchema(String dataType) {
        // Upper-casing with Locale.ENGLISH keeps the match independent of the default locale, so
        // "integer" matches INTEGER.
        switch (dataType.toUpperCase(Locale.ENGLISH)) {
            case OpenGaussDataTypes.SMALLINT:
            case OpenGaussDataTypes.INTEGER:
            case OpenGaussDataTypes.INT4:
            case OpenGaussDataTypes.BIGINT:
                // Every integer width maps to one 64-bit type, so each fits.
                return Schema.OPTIONAL_INT64_SCHEMA;
            case OpenGaussDataTypes.NUMERIC:
            case OpenGaussDataTypes.DECIMAL:
            case OpenGaussDataTypes.FLOAT4:
            case OpenGaussDataTypes.REAL:
            case OpenGaussDataTypes.FLOAT8:
            case OpenGaussDataTypes.DOUBLE_PRECISION:
                // Exact and floating types all become double, so "9.5" gives 9.5.
                return Schema.OPTIONAL_FLOAT64_SCHEMA;
            case OpenGaussDataTypes.BOOLEAN:
                return Schema.OPTIONAL_BOOLEAN_SCHEMA;
            case OpenGaussDataTypes.DATE:
            case OpenGaussDataTypes.TIME:
            case OpenGaussDataTypes.TIME_WITHOUT_TIME_ZONE:
            case OpenGaussDataTypes.TIME_WITH_TIME_ZONE:
            case OpenGaussDataTypes.TIMESTAMP:
            case OpenGaussDataTypes.TIMESTAMP_WITHOUT_TIME_ZONE:
            case OpenGaussDataTypes.TIMESTAMP_WITH_TIME_ZONE:
                // Date, time and timestamp types, with or without time zone, all share the one
                // timestamp schema.
                return MysqlDataTypes.OPTIONAL_TIMESTAMP_SCHEMA;
            default:
                // Bit strings, binary, range, geometric, text-search, network, UUID, JSON, XML and
                // interval values stay as their text.
                return Schema.OPTIONAL_STRING_SCHEMA;
        }
    }

    private Object getColumnValue(String dataType, String value) {
        // A JSON null stays null without any type lookup.
        if (value == null) {
            return null;
        }
        Schema schema = getColumnSchema(dataType);
        // Comparing by identity works because getColumnSchema only ever returns these shared
        // schema constants.
        if (schema == Schema.OPTIONAL_INT64_SCHEMA) {
            return Long.valueOf(value);
        }
        if (schema == Schema.OPTIONAL_FLOAT64_SCHEMA) {
            return Double.valueOf(value);
        }
        if (schema == Schema.OPTIONAL_BOOLEAN_SCHEMA) {
            // openGauss boolean text "t" or "true", in any case, gives true; anything else, such
            // as "f", gives false.
            return "t".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
        }
        if (schema == MysqlDataTypes.OPTIONAL_TIMESTAMP_SCHEMA) {
            // As in MySQL messages, date and time values are epoch milliseconds as text.
            return new Timestamp(Long.parseLong(value));
        }
        // Values of every other type pass through as their text.
        return value;
    }
}

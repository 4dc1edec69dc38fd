/*
 * Turns change messages that arrive as maps (keys such as database, es, sql, type, data, old,
 * mysqlType and pkNames) into Kafka Connect Structs, with one shape for DDL and one for DML. For
 * DDL, the schema is built around the DDL operation's own struct, and the SQL text gets its table
 * name qualified with the database. For DML, the data, before and unique structs are built first,
 * and the message schema is then assembled from their schemas. Column schemas and column values
 * come from two parallel switches over the mysqlType names, and each message gets its own empty
 * transaction struct.
 */
package com.huawei.cdc.connect.drs.consumer.parser;

import com.huawei.cdc.common.util.CommonUtil;
import com.huawei.cdc.connect.drs.consumer.util.MysqlDataTypes;
import com.huawei.cdc.parser.operations.ddl.DDLOperation;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * Holds no fields, so each method's result depends only on its arguments.
 */
public class DRSToCDLMessageFormatter {

  /**
   * The DDL operation's struct is requested twice, once here for the schema and once in
   * getDDLStruct for the value. Struct.put checks a struct value's schema against its field's
   * schema, so both calls must yield matching schemas.
   */
  public Struct getCDLDDLMessageStruct(Map<String, Object> drsDDLMessage,
      String datastoreType, String tableName, DDLOperation ddlOperation) {
    String segOwner = (String) drsDDLMessage.get("database");
    Struct dataStruct = ddlOperation.toStruct();
    Schema cdlDDLMessageSchema = getCDLDDLMessageSchema(segOwner, tableName,
        dataStruct.schema());
    return getDDLStruct(drsDDLMessage, datastoreType, tableName, ddlOperation,
        cdlDDLMessageSchema, getTransactionStruct());
  }

  /**
   * Public so a caller can supply its own schema and transaction struct; that schema must hold
   * every field put below under the same names.
   */
  public Struct getDDLStruct(Map<String, Object> drsDDLMessage, String datastoreType,
      String tableName, DDLOperation ddlOperation, Schema cdlDDLMessageSchema,
      Struct transactionStruct) {

    String segOwner = (String) drsDDLMessage.get("database");
    // es is taken as epoch milliseconds for java.sql.Timestamp; the cast and unboxing throw if the
    // key is absent or is not a Long.
    long timestamp = (Long) drsDDLMessage.get("es");
    String drsSql = (String) drsDDLMessage.get("sql");
    drsSql = CommonUtil.processSql(drsSql);
    // Qualification runs on the text returned by processSql, so the whole-word match sees the
    // processed statement.
    drsSql = appendSchemaAndTableName(drsSql, segOwner, tableName);
    return new Struct(cdlDDLMessageSchema)
        .put("DATA_STORE",
            datastoreType.toUpperCase(Locale.ENGLISH))
        .put("SEG_OWNER", segOwner)
        .put("OBJECT_NAME", tableName)
        .put("SQL_REDO", drsSql)
        .put("TIMESTAMP", new Timestamp(timestamp))
        .put("OPERATION", ddlOperation.getOperation())
        .put("transaction", transactionStruct)
        .put("data", ddlOperation.toStruct());
  }

  private String appendSchemaAndTableName(String drsSql, String segOwner,
      String tableName) {
    // Only the first case-insensitive whole-word match of the table name is qualified, and only when the
    // qualified form is absent in any letter case. For example, "ALTER TABLE t1 ADD c INT" with owner "db"
    // and table "t1" becomes "ALTER TABLE db.t1 ADD c INT".
    if (!drsSql.toLowerCase(Locale.ENGLISH).contains((segOwner + "." + tableName).toLowerCase(Locale.ENGLISH))) {
      // Pattern.quote makes characters such as a dot or $ in the table name match literally, and
      // quoteReplacement stops $ or a backslash in the owner or table from being read as group
      // references.
      drsSql = drsSql.replaceFirst("(?i)(?<![\\w$])" + Pattern.quote(tableName) + "(?![\\w$])",
          Matcher.quoteReplacement(segOwner + "." + tableName));
    }
    return drsSql;
  }

  /**
   * heartbeatIdentifier may be null; when it is not, both the schema and the struct gain a
   * HEARTBEAT_IDENTIFIER field.
   */
  public Struct getCDLDMLMessageStruct(Map<String, Object> drsDMLMessage,
      String datastoreType, String tableName, String heartbeatIdentifier) {
    String operationType = (String) drsDMLMessage.get("type");
    String segOwner = (String) drsDMLMessage.get("database");

    // The unique struct copies fields from the data or before struct, so those two are built
    // first; an UPDATE, for example, gets data from the first data row and before from the first
    // old row.
    Struct dataStruct = getDataStruct(operationType, drsDMLMessage);
    Struct beforeDataStruct = getBeforeDataStruct(operationType, drsDMLMessage);
    Struct uniqueDataStruct = getUniqueDataStruct(operationType, drsDMLMessage,
        dataStruct, beforeDataStruct);
    Map<String, Struct> cdlDMLMessageStructMap = new HashMap<>();
    cdlDMLMessageStructMap.put("data", dataStruct);
    cdlDMLMessageStructMap.put("before", beforeDataStruct);
    cdlDMLMessageStructMap.put("unique", uniqueDataStruct);
    cdlDMLMessageStructMap.put("transaction", getTransactionStruct());
    // The message schema is derived from the finished structs and reuses their schemas, so each
    // put in getDMLStruct passes Struct validation.
    Schema cdlDMLMessageSchema = getCDLDMLMessageSchema(dataStruct, beforeDataStruct,
        uniqueDataStruct, segOwner, tableName, heartbeatIdentifier);

    return getDMLStruct(cdlDMLMessageSchema, datastoreType, drsDMLMessage, tableName,
        cdlDMLMessageStructMap, heartbeatIdentifier);
  }

  /**
   * The struct map must hold the keys transaction, unique, data and before, since each is read by
   * name below; the schema must also contain every field put here.
   */
  public Struct getDMLStruct(Schema cdlDMLMessageSchema, String datastoreType,
      Map<String, Object> drsMessageMap, String tableName,
      Map<String, Struct> cdlDMLMessageStructMap, String heartbeatIdentifier) {

    String segOwner = (String) drsMessageMap.get("database");
    String operationType = (String) drsMessageMap.get("type");
    long timestamp = (Long) drsMessageMap.get("es");

    // LOB_COLUMNS is set to the empty string for every message.
    Struct cdlDMLMessageStruct = new Struct(cdlDMLMessageSchema)
        .put("DATA_STORE",
            datastoreType.toUpperCase(Locale.ENGLISH))
        .put("SEG_OWNER", segOwner)
        .put("TABLE_NAME", tableName)
        .put("TIMESTAMP", new Timestamp(timestamp))
        .put("OPERATION", operationType)
        .put("LOB_COLUMNS", "")
        .put("transaction",
            cdlDMLMessageStructMap.get("transaction"))
        .put("unique",
            cdlDMLMessageStructMap.get("unique"))
        .put("data",
            cdlDMLMessageStructMap.get("data"))
        .put("before",
            cdlDMLMessageStructMap.get("before"));

    // This check mirrors the one in getDMLSchema; putting this field into a schema built without
    // it makes Struct.put throw.
    if (heartbeatIdentifier != null) {
      cdlDMLMessageStruct
          .put("HEARTBEAT_IDENTIFIER", heartbeatIdentifier);
    }

    return cdlDMLMessageStruct;
  }

  /**
   * Builds a new field-less struct named transaction on each call; schemas built this way compare
   * equal, so a struct from one call fits a schema taken from another.
   */
  private Struct getTransactionStruct() {
    Schema transactionSchema = SchemaBuilder.struct().name("transaction").build();
    return new Struct(transactionSchema);
  }

  /**
   * Returns null for DELETE in any letter case, and getDMLSchema then uses the empty schema for
   * data. Only the first row of data is read, so an empty list throws. Each row key must be listed
   * in mysqlType, while mysqlType columns missing from the row stay null in their optional fields.
   */
  private Struct getDataStruct(String operationType, Map<String, Object> drsDMLMessage) {
    if ("DELETE".equalsIgnoreCase(operationType)) {
      return null;
    }

    LinkedHashMap<String, String> drsTableSchema = (LinkedHashMap<String, String>) drsDMLMessage
        .get("mysqlType");
    List<LinkedHashMap<String, String>> data = (List<LinkedHashMap<String, String>>) drsDMLMessage
        .get("data");
    LinkedHashMap<String, String> drsColumnDataMap = data.get(0);
    SchemaBuilder dataSchemaBuilder = SchemaBuilder.struct().name("data").optional();
    Schema dataSchema = getDataSchema(dataSchemaBuilder, drsTableSchema);
    Struct dataStruct = new Struct(dataSchema);

    for (Map.Entry<String, String> drsColumnData : drsColumnDataMap.entrySet()) {
      dataStruct.put(drsColumnData.getKey(),
          getColumnValueForGivenDataType(drsTableSchema.get(drsColumnData.getKey()),
              drsColumnData.getValue()));
    }
    return dataStruct;
  }

  /**
   * Counterpart of getDataStruct over the old rows: it returns null only for INSERT, so UPDATE,
   * DELETE and any other type read old and fail if it is absent or empty.
   */
  private Struct getBeforeDataStruct(String operationType,
      Map<String, Object> drsDMLMessage) {
    if ("INSERT".equalsIgnoreCase(operationType)) {
      return null;
    }

    LinkedHashMap<String, String> drsTableSchema = (LinkedHashMap<String, String>) drsDMLMessage
        .get("mysqlType");
    List<LinkedHashMap<String, String>> beforeData = (List<LinkedHashMap<String, String>>) drsDMLMessage
        .get("old");
    LinkedHashMap<String, String> drsColumnBeforeDataMap = beforeData.get(0);
    SchemaBuilder beforeDataSchemaBuilder = SchemaBuilder.struct().name("before")
        .optional();
    Schema beforeDataSchema = getDataSchema(beforeDataSchemaBuilder, drsTableSchema);
    Struct beforeDataStruct = new Struct(beforeDataSchema);

    for (Map.Entry<String, String> drsColumnBeforeData : drsColumnBeforeDataMap
        .entrySet()) {
      beforeDataStruct.put(drsColumnBeforeData.getKey(),
          getColumnValueForGivenDataType(
              drsTableSchema.get(drsColumnBeforeData.getKey()),
              drsColumnBeforeData.getValue()));
    }
    return beforeDataStruct;
  }

  /**
   * The source struct is before for DELETE and data otherwise. With pkNames present, only those
   * columns are copied: pkNames [id] on an UPDATE whose data is {id=5, name=a} gives {id=5}. An
   * empty pkNames list gives a struct with no fields, and a null one copies every column. Each
   * listed name must be a field of the source struct, or the schema lookup fails.
   */
  public Struct getUniqueDataStruct(String operationType,
      Map<String, Object> drsDMLMessage, Struct dataStruct, Struct beforeDataStruct) {
    List<String> uniqueData = (List<String>) drsDMLMessage
        .get("pkNames");
    SchemaBuilder uniqueDataSchemaBuilder = SchemaBuilder.struct().name("unique")
        .optional();
    boolean isDeleteOperation = "DELETE"
        .equals(operationType.toUpperCase());
    Struct uniqueDataStruct;
    if (uniqueData != null) {
      Schema uniqueDataSchema = getUniqueDataSchema(uniqueDataSchemaBuilder,
          uniqueData, isDeleteOperation ? beforeDataStruct : dataStruct);
      uniqueDataStruct = new Struct(uniqueDataSchema);
      if (isDeleteOperation) {
        for (String drsUniqueColumnName : uniqueData) {
          uniqueDataStruct.put(drsUniqueColumnName,
              beforeDataStruct.get(drsUniqueColumnName));
        }
      } else {
        for (String drsUniqueColumnName : uniqueData) {
          uniqueDataStruct.put(drsUniqueColumnName,
              dataStruct.get(drsUniqueColumnName));
        }
      }

    } else {
      Schema uniqueDataSchema = getUniqueDataSchema(uniqueDataSchemaBuilder, null,
          isDeleteOperation ? beforeDataStruct : dataStruct);
      uniqueDataStruct = new Struct(uniqueDataSchema);
      if ("DELETE".equals(operationType.toUpperCase())) {
        for (Field field : beforeDataStruct.schema().fields()) {
          uniqueDataStruct.put(field.name(), beforeDataStruct.get(field.name()));
        }
      } else {
        for (Field field : dataStruct.schema().fields()) {
          uniqueDataStruct.put(field.name(), dataStruct.get(field.name()));
        }
      }
    }
    return uniqueDataStruct;
  }

  /**
   * Names the schema owner.table, for example db.t1. The six header fields use required schemas,
   * so a null database, table name, SQL or type fails when the struct is filled.
   */
  public Schema getDDLSchema(String segOwner, String tableName, Schema transactionSchema,
      Schema dataSchema) {
    SchemaBuilder schemaBuilder = SchemaBuilder.struct()
        .name(segOwner + "." + tableName).field("DATA_STORE",
            Schema.STRING_SCHEMA)
        .field("SEG_OWNER", Schema.STRING_SCHEMA)
        .field("OBJECT_NAME", Schema.STRING_SCHEMA)
        .field("SQL_REDO", Schema.STRING_SCHEMA)
        .field("TIMESTAMP", org.apache.kafka.connect.data
            .Timestamp.SCHEMA)
        .field("OPERATION", Schema.STRING_SCHEMA)
        .field("transaction", transactionSchema)
        .field("data", dataSchema);
    return schemaBuilder.build();
  }

  private Schema getCDLDDLMessageSchema(String segOwner, String tableName,
      Schema dataSchema) {
    return getDDLSchema(segOwner, tableName, getTransactionStruct().schema(), dataSchema);
  }

  /**
   * Packs owner and table under the keys database and table, which getDMLSchema reads back to name
   * the schema.
   */
  private Schema getCDLDMLMessageSchema(Struct dataStruct, Struct beforeStruct,
      Struct uniqueDataStruct, String segOwner, String tableName,
      String heartbeatIdentifier) {
    Map<String, String> segOwnerTableName = new HashMap<String, String>() {
      {
        put("database", segOwner);
        put("table", tableName);
      }
    };
    return getDMLSchema(segOwnerTableName, uniqueDataStruct, dataStruct, beforeStruct,
        getTransactionStruct().schema(), heartbeatIdentifier);
  }

  /**
   * Field names must match what getDMLStruct puts. A null data or before struct, as from DELETE or
   * INSERT, gets the shared empty schema instead of its own; the unique struct is read directly,
   * so it must not be null.
   */
  public Schema getDMLSchema(Map<String, String> segOwnerTableName,
      Struct uniqueDataStruct, Struct dataStruct, Struct beforeStruct,
      Schema transactionSchema, String heartbeatIdentifier) {
    SchemaBuilder cdlDMLSchemaBuilder = SchemaBuilder.struct()
        .name(segOwnerTableName.get("database") + "." + segOwnerTableName
            .get("table"))
        .field("DATA_STORE", Schema.STRING_SCHEMA)
        .field("SEG_OWNER", Schema.STRING_SCHEMA)
        .field("TABLE_NAME", Schema.STRING_SCHEMA)
        .field("TIMESTAMP", org.apache.kafka.connect.data
            .Timestamp.SCHEMA)
        .field("OPERATION", Schema.STRING_SCHEMA)
        .field("LOB_COLUMNS", Schema.OPTIONAL_STRING_SCHEMA)
        .field("transaction", transactionSchema)
        .field("unique", uniqueDataStruct.schema())
        .field("data",
            dataStruct == null ? MysqlDataTypes.EMPTY_SCHEMA : dataStruct.schema())
        .field("before",
            beforeStruct == null ? MysqlDataTypes.EMPTY_SCHEMA
                : beforeStruct.schema());
    if (heartbeatIdentifier != null) {
      cdlDMLSchemaBuilder
          .field("HEARTBEAT_IDENTIFIER",
              Schema.OPTIONAL_STRING_SCHEMA);
    }
    return cdlDMLSchemaBuilder.build();
  }

  /**
   * Adds one field per mysqlType entry in the map's iteration order, which for a LinkedHashMap is
   * the column order of the message. Every field is optional because this is the only caller of
   * the type mapping and it passes nullable true.
   */
  private Schema getDataSchema(SchemaBuilder dataSchemaBuilder,
      Map<String, String> drsTableSchema) {
    for (Map.Entry<String, String> drsColumnSchema : drsTableSchema.entrySet()) {
      String dataType = drsColumnSchema.getValue();
      Schema columnSchema = columnSchemaInDataTypeContext(dataType, true);
      dataSchemaBuilder.field(drsColumnSchema.getKey(), columnSchema);
    }
    dataSchemaBuilder.build();
    return dataSchemaBuilder.schema();
  }

  /**
   * Unique fields reuse the source struct's field schemas, so their types match the data or before
   * columns exactly.
   */
  private Schema getUniqueDataSchema(SchemaBuilder uniqueDataSchemaBuilder,
      List<String> uniqueData, Struct data) {
    if (uniqueData == null) {
      for (Field field : data.schema().fields()) {
        uniqueDataSchemaBuilder.field(field.name(), field.schema());
      }
    } else {
      for (String drsUniqueColumnName : uniqueData) {
        Schema columnSchema = data.schema().field(drsUniqueColumnName).schema();
        uniqueDataSchemaBuilder.field(drsUniqueColumnName, columnSchema);
      }
    }
    uniqueDataSchemaBuilder.build();
    return uniqueDataSchemaBuilder.schema();
  }

  /**
   * Type names are upper-cased with the English locale and matched whole, so int maps to INT64 but
   * a name with a size, such as varchar(20), falls to the default string schema. Each label here
   * must sit in the same group in getColumnValueForGivenDataType, or the converted value will not
   * match its field schema.
   */
  private Schema columnSchemaInDataTypeContext(
      String dataType, Boolean nullable) {
    Schema columnSchema;
    dataType = dataType.toUpperCase(Locale.ENGLISH);
    switch (dataType) {
      case "BIT":
      case "INT":
        columnSchema =
            nullable ? Schema.OPTIONAL_INT64_SCHEMA : Schema.INT64_SCHEMA;
        break;
      case "FLOAT":
      case "DOUBLE":
      // DECIMAL shares the FLOAT64 schema, matching the Double that the value conversion produces
      // for it.
      case "DECIMAL":
        columnSchema =
            nullable ? Schema.OPTIONAL_FLOAT64_SCHEMA : Schema.FLOAT64_SCHEMA;
        break;
      case "BINARY":
      case "VARBINARY":
      case "TEXT":
      case "CHAR":
      case "VARCHAR":
        columnSchema =
            nullable ? Schema.OPTIONAL_STRING_SCHEMA : Schema.STRING_SCHEMA;
        break;
      case "CLOB":
      case "BLOB":
        // CLOB and BLOB become string schemas named after the upper-cased type, for example a
        // schema named BLOB.
        columnSchema = getColumnSchemaForBlobDataType(nullable, dataType);
        break;
      case "DATE":
      case "TIME":
      case "DATETIME":
      case "TIMESTAMP":
        // All four date and time types share the timestamp schema, matching the Timestamp built
        // for them in getColumnValueForGivenDataType.
        columnSchema = getColumnSchemaForDateDataType(nullable);
        break;
      default:
        columnSchema =
            nullable ? Schema.OPTIONAL_STRING_SCHEMA : Schema.STRING_SCHEMA;
        break;
    }
    return columnSchema;
  }

  private Schema getColumnSchemaForBlobDataType(
      Boolean nullable, String dataType) {
    return getNamedStringSchema(nullable, dataType);
  }

  private Schema getNamedStringSchema(
      Boolean nullable, String dataType) {
    SchemaBuilder stringSchemaBuilder = SchemaBuilder.string().name(dataType);
    Schema columnSchema =
        nullable ? stringSchemaBuilder.optional().build() : stringSchemaBuilder.build();
    return columnSchema;
  }

  private Schema getColumnSchemaForDateDataType(Boolean nullable) {
    Schema columnSchema =
        nullable ? MysqlDataTypes.OPTIONAL_TIMESTAMP_SCHEMA : MysqlDataTypes.TIMESTAMP_SCHEMA;
    return columnSchema;
  }

  /**
   * Converts the text form of a column value. A null value returns null before the type is read,
   * so a null type with a null value does not throw. INT with 42 gives Long 42 and DECIMAL with
   * 1.5 gives Double 1.5; numeric text that does not parse throws NumberFormatException, and any
   * unlisted type keeps the string.
   */
  private Object getColumnValueForGivenDataType(String columnDataType,
      String columnValue) {
    Object value = null;
    if (columnValue == null) {
      return null;
    }
    switch (columnDataType.toUpperCase(Locale.ENGLISH)) {
      case "BIT":
      case "INT":
        value = Long.valueOf(columnValue);
        break;
      case "FLOAT":
      case "DOUBLE":
      case "DECIMAL":
        value = Double.valueOf(columnValue);
        break;
      case "BINARY":
      case "VARBINARY":
      case "TEXT":
      case "CHAR":
      case "VARCHAR":
        value = columnValue;
        break;
      case "CLOB":
      case "BLOB":
        value = columnValue;
        break;
      case "DATE":
      case "TIME":
      case "DATETIME":
      case "TIMESTAMP":
        // Date and time columns must arrive as a millisecond count, such as "1500", not as
        // formatted text. A non-numeric value throws here, as it does in the numeric
        // cases.
        value = new Timestamp(Long.parseLong(columnValue));
        break;
      default:
        value = columnValue;
        break;
    }
    return value;
  }
}

/*
 * Fixes the JSON keys of a DRS change message as interface constants, which Java makes public,
 * static and final, so every reader uses the same spelling.
 */
package com.huawei.cdc.connect.drs.consumer.util;

/**
 * A container for all the String constants used to read a DRS message.
 *
 */
public interface DrsMessageConst {

  String DRS_DATASTORE_TYPE_FIELD = "mysqlType";

  String DRS_SEQUENCE_ID_FIELD = "id";

  String DRS_SOURCE_RECORD_TIMESTAMP_FIELD = "es";

  String DRS_KAFKA_DELIVERY_TIMESTAMP_FIELD = "ts";

  String DRS_DATABASE_NAME_FIELD = "database";

  String DRS_TABLE_NAME_FIELD = "table";

  String DRS_OPERATION_TYPE_FIELD = "type";

  String DRS_DDL_FLAG_FIELD = "isDdl";

  String DRS_SQL_REDO_FIELD = "sql";

  /**
   * Key of the row values after the change; the row's earlier values are under "old".
   */
  String DRS_DATA_ROW_FIELD = "data";

  String DRS_BEFORE_DATA_ROW_FIELD = "old";

  String DRS_PRIMARY_KEY_NAME_FIELD = "pkNames";

  String DRS_SCHEMA_FIELD = "schema";

  String DRS_COLUMN_TYPE_FIELD = "columnType";


}

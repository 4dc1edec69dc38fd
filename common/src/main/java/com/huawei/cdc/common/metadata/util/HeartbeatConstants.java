/*
 * Heartbeat endpoint paths and the field keys of heartbeat records, which pair a source side with
 * a target side, along with their commit times and lag values. Two key styles are mixed: dotted
 * keys such as source.schema and underscore keys such as source_schema. The two styles never match
 * each other.
 */
package com.huawei.cdc.common.metadata.util;

public interface HeartbeatConstants {
  String HEARTBEAT = "/heartbeat";
  /**
   * Expands to /api/v1/cdl/heartbeat. The sink form adds /id, and the existing form adds the
   * $IDENTIFIER placeholder, which equals CommonConstants.IDENTIFIER.
   */
  String SOURCE_HEARTBEAT_URL = "/api/v1/cdl" + HEARTBEAT;
  String SINK_HEARTBEAT_URL = "/api/v1/cdl" + HEARTBEAT + "/id";
  String EXISTING_HEARTBEAT_URL = "/api/v1/cdl" + HEARTBEAT + "/$IDENTIFIER";
  String ID = "id";
  String SOURCE_DATA_STORE = "source.data.store";
  String SOURCE_SCHEMA = "source.schema";
  String SOURCE_ENTITY = "source_entity";
  /**
   * TARGETENTITY (target_entity) and TARGET_ENTITY (target.entity) are different strings despite
   * their similar names.
   */
  String TARGETENTITY = "target_entity";
  String SOURCE_TASK_ID = "source.task.id";
  String SOURCE_COMMIT_TIME = "source.commit.time";
  String KAFKA_COMMIT_TIME = "kafka.commit.time";
  String TARGET_DATA_STORE = "target.data.store";
  String TARGET_SCHEMA = "target.schema";
  String TARGET_ENTITY = "target.entity";
  String TARGET_TASK_ID = "target.task.id";
  String TARGET_COMMIT_TIME = "target.commit.time";
  String JOB_EXECUTION_ID = "job.execution.id";
  String SOURCE_KAFKA_LAG = "source.kafka.lag";
  String KAFKA_TARGET_LAG = "kafka.target.lag";
  String TOTAL_LAG = "total.lag";
  String COUNT = "count";
  String ITEMS = "items";
  /**
   * Uppercase datastore names, distinct from the lowercase DataSources values.
   */
  String ORACLE_DATASTORE = "ORACLE";
  String PGSQL_DATASTORE = "PGSQL";
  String MYSQL_DATASTORE = "MYSQL";
  String DRS_MYSQL_DATASTORE = "DRS_MYSQL";
  String OBS_DATASTORE = "OBS";
  String HDFS_DATASTORE = "HDFS";
  String FILE_DATASTORE = "FILE";
  String SOURCE_CONNECTION_ID = "source.connectionid";
  /**
   * Same text as JOB_EXECUTION_ID, so both names address one key in any map.
   */
  String JOB_SUBMISSION_ID = "job.execution.id";
  String TARGET_CONNECTION_ID = "target.connectionid";
  String LAZY_UID = "lazy.uid";
  String START_DATE = "start_date";
  String TARGETDATASTORE = "target_datastore";
  String SOURCEDATASTORE = "source_datastore";
  String SOURCESCHEMA = "source_schema";
  String END_DATE = "end_date";
  String TARGET_ID = "target_connectionId";
  String SOURCE_ID = "source_connectionId";
  String TARGETSCHEMA = "target_schema";
  String SOURCE_CONNECTOR_NAME = "source_connector_name";
  String TARGET_CONNECTOR_NAME = "target_connector_name";
  String CREATED_USER = "CREATED_USER";
  String UPDATED_USER = "UPDATED_USER";
}

-- Metadata store of the service (persistence unit CDC) on PostgreSQL.
-- Run once in an empty database as the user the service connects with (cdl.metadata.db.user).

CREATE TABLE CDC_CONNECTION (
    ID serial PRIMARY KEY,
    NAME varchar NOT NULL,
    TYPE varchar,
    ENABLE varchar,
    DESCRIPTION varchar,
    PROPERTIES varchar,
    CREATE_DATE timestamp,
    CREATE_USER varchar,
    UPDATE_DATE timestamp,
    UPDATE_USER varchar
);

CREATE TABLE CDC_EXECUTION_ENV (
    ID serial PRIMARY KEY,
    NAME varchar NOT NULL,
    TYPE varchar,
    DESCRIPTION varchar,
    PROPERTIES varchar,
    CREATE_DATE timestamp,
    CREATE_USER varchar,
    UPDATE_DATE timestamp,
    UPDATE_USER varchar
);

CREATE TABLE CDC_JOB_DEFINITION (
    ID serial PRIMARY KEY,
    NAME varchar NOT NULL,
    JOB_TYPE varchar,
    SOURCE_CONNECTOR_ID integer,
    TARGET_CONNECTOR_ID integer,
    EXECUTION_ENVIRONMENT_ID integer,
    SOURCE_PROPERTIES varchar,
    TARGET_PROPERTIES varchar,
    IS_INCREMENTAL boolean,
    DESCRIPTION varchar,
    PROPERTIES varchar,
    CREATE_DATE timestamp,
    CREATE_USER varchar,
    UPDATE_DATE timestamp,
    UPDATE_USER varchar
);

CREATE TABLE CDC_JOB_EXECUTION (
    ID serial PRIMARY KEY,
    JOB_DEFINITION_ID integer NOT NULL,
    NAME varchar NOT NULL,
    JOB_TYPE varchar,
    SOURCE_CONNECTOR_ID integer,
    TARGET_CONNECTOR_ID integer,
    EXECUTION_ENVIRONMENT_ID integer,
    STATUS varchar,
    ERROR_CODE varchar,
    ERROR_MESSAGE varchar,
    EXECUTION_START_TIME timestamp,
    EXECUTION_END_TIME timestamp,
    APP_ID varchar,
    DESCRIPTION varchar,
    PROPERTIES varchar,
    CREATE_DATE timestamp,
    CREATE_USER varchar,
    UPDATE_DATE timestamp,
    UPDATE_USER varchar
);

CREATE TABLE CDC_JOB_EXECUTION_LOG (
    ID serial PRIMARY KEY,
    EXECUTION_ID integer,
    JOB_LOG_ID varchar,
    MESSAGE varchar,
    SEVERITY varchar,
    STACK varchar,
    STATUS varchar,
    SOURCE varchar,
    CREATE_DATE timestamp,
    CREATE_USER varchar,
    UPDATE_DATE timestamp,
    UPDATE_USER varchar
);

CREATE TABLE CDC_JOB_DETAIL_METRIC (
    ID serial,
    JOB_EXECUTION_ID integer NOT NULL,
    NAME varchar NOT NULL,
    BATCH_ID integer,
    CATEGORY varchar,
    SUB_CATEGORY varchar,
    DESCRIPTION varchar,
    INSERT_TIME timestamp,
    VALUE varchar,
    UNIT varchar,
    CREATE_DATE timestamp,
    CREATE_USER varchar,
    UPDATE_DATE timestamp,
    UPDATE_USER varchar,
    PRIMARY KEY (JOB_EXECUTION_ID, NAME)
);

CREATE TABLE CDC_DRIVER_ENTITY (
    ID serial PRIMARY KEY,
    FILE_NAME varchar UNIQUE,
    PATH varchar,
    VERSION varchar,
    UNDISTRIBUTED_NODES varchar,
    CREATE_DATE timestamp,
    CREATE_USER varchar,
    UPDATE_DATE timestamp,
    UPDATE_USER varchar
);

CREATE TABLE CDC_RESTART_TASK (
    ID serial PRIMARY KEY,
    CONNECTOR_NAME varchar,
    TASK_ID varchar,
    TYPE varchar,
    TASK_STATUS varchar,
    LAST_PROCESSED_RECORD_IDENTIFIER varchar,
    FAILED_RECORD_IDENTIFIER varchar,
    CREATE_DATE timestamp,
    CREATED_USER varchar,
    UPDATE_DATE timestamp,
    UPDATED_USER varchar
);

CREATE TABLE CDC_DISTRIBUTE_LOCK (
    ID serial PRIMARY KEY,
    RESOURCE varchar NOT NULL UNIQUE,
    CREATE_DATE timestamp,
    CREATE_USER varchar,
    UPDATE_DATE timestamp,
    UPDATE_USER varchar
);

CREATE TABLE COMPARE_DEFINITION_DETAILS (
    ID serial PRIMARY KEY,
    NAME varchar NOT NULL,
    JOB_DEFINITION_ID varchar,
    SOURCE_ENTITY varchar,
    TARGET_ENTITY varchar,
    SOURCE_ENTITY_PROPERTIES varchar,
    TARGET_ENTITY_PROPERTIES varchar,
    DESCRIPTION varchar,
    PROPERTIES varchar,
    CREATE_DATE timestamp,
    CREATE_USER varchar,
    UPDATE_DATE timestamp,
    UPDATE_USER varchar
);

CREATE TABLE COMPARE_EXECUTION_DETAILS (
    ID serial PRIMARY KEY,
    NAME varchar NOT NULL,
    JOB_EXECUTION_ID varchar,
    STATUS varchar,
    ERROR_CODE varchar,
    ERROR_MESSAGE varchar,
    START_PROCESSED_IDENTIFIER varchar,
    LAST_PROCESSED_IDENTIFIER varchar,
    START_PROCESSED_TIMESTAMP varchar,
    LAST_PROCESSED_TIMESTAMP varchar,
    OUT_OF_SYNC_UPDATE integer,
    OUT_OF_SYNC_INSERT integer,
    OUT_OF_SYNC_DELETE integer,
    OUT_OF_SYNC_REPAIRED integer,
    IN_FLIGHT_RECORDS integer,
    NO_OF_SOURCE_ROWS_PROCESSED integer,
    NO_OF_TARGET_ROWS_PROCESSED integer,
    ROW_START_RANGE integer,
    ROW_END_RANGE integer,
    ENTITY_LEVEL_CONSISTENCY_RESULT boolean,
    JOB_EXECUTION_CORRELATION_ID integer,
    DESCRIPTION varchar,
    PROPERTIES varchar,
    CREATE_DATE timestamp,
    CREATE_USER varchar,
    UPDATE_DATE timestamp,
    UPDATE_USER varchar
);

CREATE TABLE COMPARE_EXECUTION_ROW_DETAILS (
    ID serial PRIMARY KEY,
    DESCRIPTION varchar,
    COMPARE_PAIR_ID varchar,
    JOB_EXECUTION_ID varchar,
    SOURCE_ROW_DETAILS varchar,
    TARGET_ROW_DETAILS varchar,
    IN_FLIGHT_ROW_DETAILS varchar,
    OUT_OF_SYNC_TYPE varchar,
    CREATE_DATE timestamp,
    CREATE_USER varchar,
    UPDATE_DATE timestamp,
    UPDATE_USER varchar
);

CREATE TABLE IdGenerator (
    BATCH_ID_SEQUENCE serial PRIMARY KEY,
    FEATURE_NAME varchar NOT NULL
);

CREATE TABLE CDC_METRICS (
    ID serial PRIMARY KEY,
    BATCH_ID integer,
    METRIC_NAME varchar,
    CATEGORY varchar,
    SUB_CATEGORY varchar,
    VALUE varchar,
    UNIT varchar,
    PROPERTIES varchar,
    CREATE_DATE timestamp
);

CREATE TABLE Heartbeat (
    ID serial PRIMARY KEY,
    SOURCE_DATASTORE varchar,
    SOURCE_SCHEMA varchar,
    SOURCE_ENTITY varchar,
    SOURCE_COMMIT_TIME timestamp,
    SOURCE_TASK_ID varchar,
    SOURCE_CONNECTION_ID varchar,
    TARGET_DATASTORE varchar,
    TARGET_SCHEMA varchar,
    TARGET_ENTITY varchar,
    TARGET_COMMIT_TIME timestamp,
    TARGET_TASK_ID varchar,
    TARGET_CONNECTION_ID varchar,
    SRC_KAFKA_LAG integer,
    KAFKA_TARGET_LAG integer,
    TOTAL_LAG integer,
    KAFKA_COMMIT_TIME timestamp,
    LAZYUID varchar,
    SUBMISSION_ID integer,
    CREATE_DATE timestamp,
    CREATED_USER varchar,
    UPDATE_DATE timestamp,
    UPDATED_USER varchar
);

CREATE TABLE HeartbeatHistory (
    ID integer PRIMARY KEY,
    SOURCE_DATASTORE varchar,
    SOURCE_SCHEMA varchar,
    SOURCE_ENTITY varchar,
    SOURCE_COMMIT_TIME timestamp,
    SOURCE_TASK_ID varchar,
    SOURCE_CONNECTION_ID varchar,
    TARGET_DATASTORE varchar,
    TARGET_SCHEMA varchar,
    TARGET_ENTITY varchar,
    TARGET_COMMIT_TIME timestamp,
    TARGET_TASK_ID varchar,
    TARGET_CONNECTION_ID varchar,
    SRC_KAFKA_LAG integer,
    KAFKA_TARGET_LAG integer,
    TOTAL_LAG integer,
    KAFKA_COMMIT_TIME timestamp,
    LAZYUID varchar,
    SUBMISSION_ID integer,
    CREATE_DATE timestamp,
    CREATED_USER varchar,
    UPDATE_DATE timestamp,
    UPDATED_USER varchar
);

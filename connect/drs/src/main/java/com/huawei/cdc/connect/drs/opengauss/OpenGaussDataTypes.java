/*
 * Upper-case openGauss type names; several are multi-word SQL spellings with single spaces, so
 * matching one by equality needs the whole phrase.
 */
package com.huawei.cdc.connect.drs.opengauss;

/**
 * Constants with all the Opengauss data types.
 */
public interface OpenGaussDataTypes {

  String RAW = "RAW";

  String BYTEA = "BYTEA";

  String INT4RANGE = "INT4RANGE";

  String INT8RANGE = "INT8RANGE";

  String TSTZRANGE = "TSTZRANGE";

  String DATERANGE = "DATERANGE";

  /**
   * Bare TIMESTAMP is kept apart from the two longer forms, which spell it out with and without a
   * time zone.
   */
  String TIMESTAMP = "TIMESTAMP";

  String TIMESTAMP_WITHOUT_TIME_ZONE = "TIMESTAMP WITHOUT TIME ZONE";

  String TIMESTAMP_WITH_TIME_ZONE = "TIMESTAMP WITH TIME ZONE";

  String TIME = "TIME";

  String TIME_WITHOUT_TIME_ZONE = "TIME WITHOUT TIME ZONE";

  String TIME_WITH_TIME_ZONE = "TIME WITH TIME ZONE";

  String POLYGON = "POLYGON";

  String POINT = "POINT";

  String TSVECTOR = "TSVECTOR";

  String TSQUERY = "TSQUERY";

  String UUID = "UUID";

  String JSON = "JSON";

  String INET = "INET";

  String LSEG = "LSEG";

  String MACADDR = "MACADDR";

  String PATH = "PATH";

  String XML = "XML";

  String INTERVAL = "INTERVAL";

  String NUMERIC = "NUMERIC";

  String DECIMAL = "DECIMAL";

  String SMALLINT = "SMALLINT";

  String INTEGER = "INTEGER";

  /**
   * INT4, FLOAT4 and FLOAT8 are the PostgreSQL-style internal names for INTEGER, REAL and DOUBLE
   * PRECISION, so one type can arrive under either spelling.
   */
  String INT4 = "INT4";

  String BIGINT = "BIGINT";

  String FLOAT4 = "FLOAT4";

  String REAL = "REAL";

  String FLOAT8 = "FLOAT8";

  String DOUBLE_PRECISION = "DOUBLE PRECISION";

  String BOOLEAN = "BOOLEAN";

  String BIT = "BIT";

  String DATE = "DATE";
}

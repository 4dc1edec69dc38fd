/*
 * Lowercase identifiers for store types. HeartbeatConstants uses separate uppercase datastore
 * names, so the two sets never compare equal.
 */
package com.huawei.cdc.common.metadata.util;

public interface DataSources {
  String ORACLE = "oracle";
  String PGSQL = "pgsql";
  String OBS = "obs";
  String HDFS = "hdfs";
  String KAFKA = "kafka";
  String MRS_KAFKA = "mrskafka";
  String MRS_HDFS = "mrshdfs";
  String MYSQL = "mysql";
  String OPEN_GAUSS = "opengauss";
  String FILE = "file";
  String DRS = "thirdparty-kafka";
  String HUDI = "hudi";
  String GAUSS_FOR_POSTGRES = "gaussforpostgres";
}

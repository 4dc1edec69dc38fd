/*
 * Shared constants for LOB handling: the Oracle type names that LobData and ProcessLobData compare
 * column types against, the upload target names matched case-insensitively against
 * lob.direct.upload, connector configuration keys, and a default object path pattern.
 */
package com.huawei.cdc.common.lob;

/**
 * LOBSchema contains the schema and the configuration
 * 
 *
 */
public class LobSchema {
  // Oracle Data Type
  public static final String BLOB_TYPE = "BLOB";
  public static final String CLOB_TYPE = "CLOB";
  public static final String NCLOB_TYPE = "NCLOB";
  /**
   * Matched with equals, so the space must be present in the column type string.
   */
  public static final String LONG_RAW_TYPE = "LONG RAW";
  // Data Upload Type
  public static final String LOB_UPLOAD_OBS = "OBS";
  public static final String LOB_UPLOAD_HDFS = "HDFS";
  //Data Download Type
  public static final String LOB_DOWNLOAD_OBS = "OBS";
  public static final String LOB_DOWNLOAD_HDFS = "HDFS";

  // Configuration keys
  public static final String LOB_DIRECT_UPLOAD = "lob.direct.upload";
  public static final String AUTH_PRINCIPAL = "auth.principal";
  public static final String AUTH_KEYTABFILE = "auth.keytabFile";
  public static final String HDFS_AUTH_TYPE = "auth.type";
  public static final String OBS_ENDPOINT = "obs.endpoint";
  public static final String OBS_SECRET_KEY = "obs.secret.key";
  /**
   * ProcessLobData reads this key and OBS_SECRET_KEY through getPassword and decrypts the values.
   */
  public static final String OBS_AUTHENTICATION_KEY = "obs.authentication.key";
  public static final String OBS_BUCKET = "obs.bucket";
  public static final String OBS_LOB_PATTERN = "obs.lob.file.pattern";
  public static final String HDFS_LOB_PATTERN = "hdfs.lob.file.pattern";
  /**
   * Placeholders match those ProcessLobData substitutes; $COLUMN is filled per column only at
   * upload time.
   */
  public static final String DEFAULT_LOB_PATTERN =
      "/data/tables/$TABLENAME/$CHANGETIME/$SCHEMANAME.$TABLENAME.$COLUMN.$UNIQUE.$TRANSACTION";
}

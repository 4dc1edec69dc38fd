package com.huawei.cdc.common.lob;

import com.huawei.cdc.common.models.oracle.Data;
import com.huawei.cdc.common.models.oracle.DataSchemaStruct;
import com.huawei.cdc.common.storageutil.StorageUtil;
import com.huawei.cdc.common.storageutil.storageutilimpl.HdfsStorageImpl;
import com.huawei.cdc.common.storageutil.storageutilimpl.OBSStroageImpl;
import com.huawei.cdc.common.util.CrypterUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;

/**
 * ProcessLobData will handle the LOB processing. If configured, the LOB data
 * is first written to an external large object store (OBS or HDFS) and the
 * LOB field of the struct will contain the pointer to the stored object.
 * 
 *
 */
public class ProcessLobData {
  /**
   * Connector Config
   */
  AbstractConfig config;
  /**
   * Unique seperator to seperate bucket and object
   */
  private static final String HASH = "#";

  public ProcessLobData(AbstractConfig config) {
    this.config = config;
  }

  /**
   * Write comparitively smaller LOBs into the given datamap. Smaller LOBs are
   * a part of the struct data; when upload is enabled their hex values are
   * decoded and added to the datamap.
   * 
   * @param dataMap
   * @param lobColumns
   * @param dataStruct
   * @param isLobUpload
   */
  private void procureSmallerLOBs(LobData dataMap,
      Map<String, String> lobColumns, Struct dataStruct, boolean isLobUpload) {
    // Without upload nothing is added, and the struct keeps its inline value.
    for (String column : lobColumns.keySet()) {
      Object val = dataStruct.get(column);
      // Only columns with no streamed data yet are filled, so pushed chunks win over the inline
      // value; the inline value must be a hex String.
      if (val != null && dataMap.get(column) == null && isLobUpload) {
        dataMap.push(column, LobUtils.getBytes((String) val));
      }
    }
  }

  /**
   * This method will write the Lob Data into the configured large object
   * store (OBS or HDFS), or directly into the data struct if upload is not
   * configured.
   * 
   * @param dataMap
   * @param lobColumns
   * @param row
   * @param dataSchemaStruct
   */
  public void writeLobData(LobData dataMap, Map<String, String> lobColumns,
      Data row, DataSchemaStruct dataSchemaStruct) {

    // Read once, so the smaller LOBs loaded next and every column of this row take the same path.
    boolean islobUpload = isLobUpload();

    //Load the smaller LOBs data first.
    procureSmallerLOBs(dataMap, lobColumns, dataSchemaStruct.getDataStruct(),
        islobUpload);

    // Based on the time stamp and transaction and key value generate object
    // key This key can be used to get the lob next.
    String objectKey = getObjectKey(row, dataSchemaStruct);

    // The key above is built once per row; each column gets its own object when postLobData
    // replaces $COLUMN.
    for (String column : dataMap.getLobColumnsWithData()) {
      List<Byte> content = dataMap.get(column);
      // Columns with no bytes keep their current struct value.
      if (content == null || content.size() == 0) {
        continue;
      }
      // Only BLOB, CLOB and LONG RAW are written; any other type is left as it is in the struct.
      if (LobSchema.BLOB_TYPE.equals(lobColumns.get(column))) {
        addBlobData(column, content, islobUpload, objectKey,
            dataSchemaStruct.getDataStruct());
      } else if (LobSchema.CLOB_TYPE.equals(lobColumns.get(column))) {
        addClobData(column, content, islobUpload, objectKey,
            dataSchemaStruct.getDataStruct());
      } else if (LobSchema.LONG_RAW_TYPE.equals(lobColumns.get(column))) {
        addBlobData(column, content, islobUpload, objectKey,
            dataSchemaStruct.getDataStruct());
      }
    }
  }

  /**
   * is LOB Upload enabled
   * 
   * @return
   */
  protected boolean isLobUpload() {
    // A null or blank setting means no upload; OBS and HDFS match ignoring case.
    String lobUploadMethod = config.getString(LobSchema.LOB_DIRECT_UPLOAD);
    return (StringUtils.isNotBlank(lobUploadMethod)
        && (LobSchema.LOB_UPLOAD_OBS.equalsIgnoreCase(lobUploadMethod)
            || LobSchema.LOB_UPLOAD_HDFS.equalsIgnoreCase(lobUploadMethod)));
  }

  protected boolean isObsUpload() {
    // When upload is on, any value but OBS takes the HDFS branch in getObjectKey and postLobData.
    String lobUploadMethod = config.getString(LobSchema.LOB_DIRECT_UPLOAD);
    return (StringUtils.isNotBlank(lobUploadMethod)
        && LobSchema.LOB_UPLOAD_OBS.equalsIgnoreCase(lobUploadMethod));
  }

  /**
   * Write the BLOB data to Large Object Store
   * 
   * @param column
   * @param content
   * @param isLobUpload
   * @param objectKey
   * @param dataStruct
   */
  public void addBlobData(String column, List<Byte> content,
      boolean isLobUpload, String objectKey, Struct dataStruct) {
    // Without upload, the raw bytes replace the field value, so the field schema must accept
    // bytes.
    byte[] decoded = LobUtils.getBytes(content);
    if (isLobUpload) {
      postLobData(column, decoded, objectKey, dataStruct);
    } else {
      dataStruct.put(column, decoded);
    }
  }

  /**
   * Write the CLOB data to Large Object Store
   * 
   * @param column
   * @param content
   * @param isLobUpload
   * @param objectKey
   * @param dataStruct
   */
  public void addClobData(String column, List<Byte> content,
      boolean isLobUpload, String objectKey, Struct dataStruct) {
    // CLOB bytes are stored or uploaded unchanged and are not turned back into text.
    byte[] decoded = LobUtils.getBytes(content);
    if (isLobUpload) {
      postLobData(column, decoded, objectKey, dataStruct);
    } else {
      dataStruct.put(column, decoded);
    }
  }

  /**
   * Generate the Object key for write and later get operation.
   * 
   * @param row
   * @param dataSchemaStruct
   * @return
   */
  private String getObjectKey(Data row, DataSchemaStruct dataSchemaStruct) {
    // Stays "" when upload is off; only postLobData uses the key.
    String objectKey = "";
    if (isLobUpload()) {
      if (isObsUpload()) {
        String obsLobPattern = config.getString(LobSchema.OBS_LOB_PATTERN);
        // OBS keys are relative to the bucket, so a leading slash is dropped; the HDFS path keeps
        // it.
        obsLobPattern = obsLobPattern.startsWith("/")
            ? obsLobPattern.substring(1)
            : obsLobPattern;

        // String.replace substitutes every occurrence. E.g. the default pattern with owner HR,
        // table EMP, SCN 42 and key ID=7 gives
        // "data/tables/EMP/<yyyyMMddHHmmss>/HR.EMP.$COLUMN.ID7.SCN.42".
        objectKey = obsLobPattern.replace("$SCHEMANAME", row.getSegOwner());
        objectKey = objectKey.replace("$TABLENAME", row.getSegName());
        objectKey = objectKey.replace("$TRANSACTION", "SCN." + row.getScn());
        objectKey = objectKey.replace("$CHANGETIME",
            new SimpleDateFormat("yyyyMMddHHmmss").format(row.getTimeStamp()));
        objectKey = objectKey.replace("$UNIQUE",
            getKeyValues(dataSchemaStruct.getPrimaryKeyStruct()));
      } else {
        objectKey = config.getString(LobSchema.HDFS_LOB_PATTERN)
            .replace("$SCHEMANAME", row.getSegOwner());
        objectKey = objectKey.replace("$TABLENAME", row.getSegName());
        objectKey = objectKey.replace("$TRANSACTION", "SCN." + row.getScn());
        objectKey = objectKey.replace("$CHANGETIME",
            new SimpleDateFormat("yyyyMMddHHmmss").format(row.getTimeStamp()));
        objectKey = objectKey.replace("$UNIQUE",
            getKeyValues(dataSchemaStruct.getPrimaryKeyStruct()));
      }
    }
    return objectKey;
  }

  /**
   * Utility method to return the value Struct to String
   * 
   * @param struct
   * @return
   */
  private String getKeyValues(Struct struct) {
    // Field names and values are joined without separators, with nulls written as "null" and
    // timestamps as yyyyMMddHHmmss.
    StringBuilder valueBuilder = new StringBuilder();
    for (Field field : struct.schema().fields()) {
      valueBuilder.append(field.name());
      if (struct.get(field) == null) {
        valueBuilder.append(struct.get(field));
      } else {
        Schema schema = field.schema();
        if (schema.equals(Timestamp.SCHEMA)
            || schema.equals(Timestamp.builder().optional().schema())) {
          valueBuilder.append(new SimpleDateFormat("yyyyMMddHHmmss")
              .format((java.sql.Timestamp) struct.get(field)));
        } else {
          valueBuilder.append(struct.get(field));
        }
      }
    }
    // Dashes and colons are removed, e.g. ID=7, CODE=a-b gives "ID7CODEab"; a minus sign in a
    // value is dropped too.
    return valueBuilder.toString().replace("-", "").replace(":", "");
  }

  /**
   * Write the LOBs into a configured large object store (OBS or HDFS)
   * 
   * @param column
   * @param data
   * @param objectKey
   * @param dataStruct
   */
  public void postLobData(String column, byte[] data, String objectKey,
      Struct dataStruct) {
    // A new client with freshly decrypted credentials is built for every column written.
    if (isObsUpload()) {
      CrypterUtils crypterUtils = new CrypterUtils();
      StorageUtil obsUtil = new OBSStroageImpl();
      Map<String, String> obsConfig = new HashMap<>();
      obsConfig.put("endpoint", config.getString(LobSchema.OBS_ENDPOINT));
      obsConfig.put("ak", crypterUtils.decryptString(
          config.getPassword(LobSchema.OBS_AUTHENTICATION_KEY).value()));
      obsConfig.put("sk", crypterUtils.decryptString(
          config.getPassword(LobSchema.OBS_SECRET_KEY).value()));
      obsUtil.initialize(obsConfig);
      obsUtil.getClient();

      // objectKey is a local copy, so the caller's key keeps $COLUMN for the next column.
      objectKey = objectKey.replace("$COLUMN", column);
      String bucket = config.getString(LobSchema.OBS_BUCKET);
      obsConfig.put("bucket", bucket);
      obsConfig.put("objectkey", objectKey);
      obsUtil.write(obsConfig, data);
      // A null struct means the object is written but no reference is stored.
      if (dataStruct != null) {
        // The '#' lets a reader split the bucket from the object key.
        dataStruct.put(column, bucket + HASH + objectKey);
      }

    } else {
      StorageUtil hdfsUtil = new HdfsStorageImpl();
      Map<String, String> hdfsConfig = new HashMap<>();
      hdfsConfig.put(LobSchema.AUTH_PRINCIPAL,
          config.getString(LobSchema.AUTH_PRINCIPAL));
      hdfsConfig.put(LobSchema.AUTH_KEYTABFILE,
          config.getString(LobSchema.AUTH_KEYTABFILE));
      hdfsConfig.put(LobSchema.HDFS_AUTH_TYPE,
          config.getString(LobSchema.HDFS_AUTH_TYPE));
      hdfsUtil.initialize(hdfsConfig);
      hdfsUtil.getClient();

      objectKey = objectKey.replace("$COLUMN", column);

      hdfsConfig.put("objectkey", objectKey);
      hdfsUtil.write(hdfsConfig, data);
      hdfsUtil.delete(new HashMap<>());
      if (dataStruct != null) {
        // For HDFS only the path is stored, with no bucket part.
        dataStruct.put(column, objectKey);
      }

    }
  }

}

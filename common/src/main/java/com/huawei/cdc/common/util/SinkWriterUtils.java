/*
 * Helpers that sink writers use to turn Kafka Connect Structs into file rows. They build the
 * header arrays for data rows and DDL rows, derive LOB and temporary file names, and build a value
 * suffix from a record's fields. They also decide whether a connection error allows another retry
 * and append lines to a per-table cache. The class keeps no state of its own: callers pass in the
 * maps they own, such as uncommitted file names and table caches.
 */
package com.huawei.cdc.common.util;

import com.huawei.cdc.common.VariablePreprocess;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;

/**
 * Helper methods for sink writers.
 *
 */
public class SinkWriterUtils {

    /**
     * get LobFileName.
     * 
     * @param fromTableName         fromTableName.
     * @param structValue           structValue.
     * @param field                 field
     * @param uniqueValues          uniqueValues.
     * @param transactionIdentifier transactionIdentifier
     * @param unCommitFiles         unCommitFiles
     * @param path                  path
     * @return LobFileName
     */
    public static String getLobFileName(String fromTableName, Struct structValue, Field field, String uniqueValues,
        String transactionIdentifier, Map<String, String> unCommitFiles, String path) {
        String fileName;
        // A table that already has an uncommitted file reuses that name; otherwise the name is
        // built from the path template and the record.
        if (unCommitFiles.containsKey(fromTableName)) {
            fileName = unCommitFiles.get(fromTableName);
        } else {
            VariablePreprocess variablePreprocess = new VariablePreprocess();
            fileName = variablePreprocess.preprocess(path, structValue, true);
        }
        // Example: "t1.csv.writing" for field DOC, unique values "_5" and transaction "tx9"
        // becomes "t1_DOC.writing", then "t1_DOC", then "t1_DOC_5_tx9".
        fileName = fileName.replace(".csv",
            "_" + field.name()).replace(".writing", "");
        fileName = fileName + uniqueValues + "_" + transactionIdentifier;
        return fileName;
    }

    /**
     * get DDLColumnDetails.
     * 
     * @return DDLColumnDetails
     * @param isIdentifier isIdentifier.
     */
    public static Object[] getDDLColumnDetails(boolean isIdentifier) {
        Object[] columnDetails;
        // The array is sized so every slot is filled: six entries with TRANSACTION_IDENTIFIER,
        // five without. METADATA always comes last.
        if (isIdentifier) {
            columnDetails = new Object[6];
        } else {
            columnDetails = new Object[5];
        }
        int i = 0;
        columnDetails[i++] = "SQL";
        columnDetails[i++] = "SEG_OWNER";
        columnDetails[i++] = "OBJECTNAME";
        columnDetails[i++] = "OPERATION";
        if (isIdentifier) {
            columnDetails[i++] = "TRANSACTION_IDENTIFIER";
        }
        columnDetails[i] = "METADATA";
        return columnDetails;
    }

    /**
     * get ColumnDetails.
     * 
     * @param structValue   structValue
     * @param dataField     dataField
     * @param isOggType     isOggType
     * @return columnDetails
     */

    public static Object[] getColumnDetails(Struct structValue, String dataField, boolean isOggType) {
        Struct data = structValue.getStruct(dataField);

        Schema dataSchema = data.schema();

        // additional fields are source, operation, operationTimestamp,
        // currentTimestamp and before/after and transaction_identifier
        Object[] columnDetails;
        // Field names come first, followed by the fixed names. For example, a data struct with 3
        // fields gives 8 entries for OGG records and 9 otherwise.
        if (isOggType) {
            columnDetails = new Object[dataSchema.fields().size() + 5];
        } else {
            columnDetails = new Object[dataSchema.fields().size() + 6];
        }
        int i = 0;
        for (Field field : dataSchema.fields()) {
            columnDetails[i] = field.name();
            i++;
        }

        columnDetails[i++] = "source";
        columnDetails[i++] = "operation";
        columnDetails[i++] = "operationTimestamp";
        columnDetails[i++] = "currentTimestamp";
        columnDetails[i++] = "before/after";
        if (!isOggType) {
            columnDetails[i] = "transaction_identifier";
        }
        return columnDetails;
    }

    /**
     * get TempFileName.
     * 
     * @param fileName fileName
     * @return TempFileName
     */
    public static String getTempFileName(String fileName) {
        // Counterpart of getLobFileName, which strips this ".writing" suffix again.
        return (fileName + ".writing");
    }

    /**
     * get UniqueValues.
     * 
     * @param data       data
     * @param dataSchema dataSchema
     * @return UniqueValues
     */
    public static String getUniqueValues(Struct data, Schema dataSchema) {

        StringBuilder uniqueValues = new StringBuilder();
        for (Field field : dataSchema.fields()) {
            Object fieldData = data.get(field);
            // Null fields are skipped with no "_" placeholder, so the values after them move up in
            // the suffix.
            if (fieldData == null) {
                continue;
            }
            // Required and optional Timestamp fields are written as yyyyMMddHHmmss in the default
            // time zone; every other value uses its string form.
            if (Timestamp.SCHEMA.equals(field.schema())
                || Timestamp.builder().optional().schema().equals(field.schema())) {
                java.sql.Timestamp timestamp = new java.sql.Timestamp(((Date) data.get(field)).getTime());
                uniqueValues.append("_").append(
                    new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp));
            } else {
                uniqueValues.append("_").append(fieldData);
            }

        }
        // Dashes and colons are removed from the whole result, so a value "a-b:c" contributes
        // "_abc".
        return uniqueValues.toString().replace("-", "")
            .replace(":", "");
    }

    /**
     * LogConnectionError.
     *  @param e e.
     * @param log log.
     * @param retryCount retryCount
     * @param maxRetries maxRetries
     */
    public static void logConnectionError(Exception e, Logger log, int retryCount, int maxRetries) {
        // A retry is allowed only when the message names NoRouteToHostException and retryCount is
        // at most maxRetries, so retryCount equal to maxRetries still only logs. Any other error,
        // including one with a null message, logs "Max retry exceeded" and throws at once, even on
        // the first try.
        if (e.getMessage() != null && e.getMessage().contains("NoRouteToHostException")
            && retryCount <= maxRetries) {
            log.error("Error while Uploading data. With error: " + e.getMessage() + ". Retrying Again");
        } else {
            log.error("Max retry exceeded, could not write data.");
            throw new ConnectException("Error while opening File stream", e);
        }
    }

    /**
     * getFromCacheAndAppendData.
     *  @param tableCache tableCache.
     * @param fromTableName fromTableName.
     * @param data data.
     */
    public static void getFromCacheAndAppendData(Map<String, List<String>> tableCache, String fromTableName,
        String data) {
        // The table must already have a list in the cache. The list is changed in place, each line
        // gets a trailing newline, and the list is put back under the same key.
        List<String> tableData = tableCache.get(fromTableName);
        tableData.add(data + "\n");
        tableCache.put(fromTableName, tableData);
    }
}

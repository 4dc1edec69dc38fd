/*
 * Reads Kafka Connect change-event Structs on the sink side, in two layouts: an OGG layout and a
 * default layout used for PostgreSQL, MySQL and Oracle. setFieldValues must run before the methods
 * that read the isOggType field (source, operation, row sizing, transaction identifier) and the
 * table-name getters, because an unset Boolean fails on unboxing and an unset field name cannot be
 * looked up. The field-name getters take the flag as an argument and so work without that setup.
 * The transaction identifier and heartbeat handling read the per-database metadata fields of the
 * default layout and register heartbeats through ConnectorClient.
 */
package com.huawei.cdc.common.sink.parser;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.heartbeat.HeartBeatResponse;
import com.huawei.cdc.common.metadata.client.ConnectorClient;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SinkRecordParser {

    private static final Logger log = LoggerFactory.getLogger(SinkRecordParser.class);
    private String tableNameString;
    private Boolean isOggType;

    public String getMessageFormat() {
        // Falls back to "default" when no format is configured; only the exact text "ogg" makes
        // getOggFormat return true.
        return CommonConfiguration.MESSAGE_FORMAT != null ? CommonConfiguration.MESSAGE_FORMAT : "default";
    }

    public String getTableField(Boolean isOggType) {
        return isOggType ? "table" : "TABLE_NAME";
    }

    public String getOperationTimestampField(Boolean isOggType) {
        return isOggType ? "op_ts" : "TIMESTAMP";
    }

    public String getAfterDataField(Boolean isOggType) {
        return isOggType ? "after" : "data";
    }

    public String getUniqueDataField(Boolean isOggType) {
        return isOggType ? "primary_keys" : "unique";
    }

    public String getLobColumnField(Boolean isOggType) {
        return isOggType ? "lob_columns" : "LOB_COLUMNS";
    }

    public String getSourceValue(Struct structValue) {
        return isOggType ? structValue.getString("table") : structValue.getString("SEG_OWNER");
    }

    public void setFieldValues(String tableNameString, Boolean isOggType) {
        this.tableNameString = tableNameString;
        this.isOggType = isOggType;
    }

    public String getTableName(Struct structValue) {
        // Commas in the table name are replaced so that "a,b" becomes "a_b".
        return structValue.getString(tableNameString).replace(",", "_");
    }

    public String getSourceTableField(Struct structValue, String fromTableName) {
        // OGG events carry a qualified name in "table"; otherwise the owner is prefixed, giving
        // "HR.EMP" for owner HR and table EMP.
        return isOggType ? structValue.getString("table") : structValue.getString("SEG_OWNER") + "." + fromTableName;
    }

    /**
     * The result is built from the name/value pairs in transaction.properties, and the identifier
     * is rebuilt on every property, so the last pass reflects all values seen. For PostgreSQL it
     * is txId_lsn, e.g. "42_1000", with 0 for a value not present. For MySQL it is file_pos, with
     * _gtid appended when a gtid is present. For Oracle it is the SCN. OGG events, or events
     * without properties, give an empty string.
     */
    public String getTransactionIdentifier(Struct structValue) {

        long lsn = 0L;
        long txId = 0L;
        long scn = 0L;
        String identifier = "";
        String binFileName = "";
        String position = "";
        String gtId = "";
        if (!isOggType) {
            //postgres & mysql & oracle
            Struct transactionData = structValue.getStruct("transaction");

            // Properties are read only when the struct's text form mentions them.
            if (transactionData.toString().contains("properties")) {
                List<Object> propertiesData = transactionData.getArray("properties");
                for (Object k : propertiesData) {
                    Object field = ((Struct) k).get("name");

                    if (structValue.getString("DATA_STORE").equalsIgnoreCase("POSTGRESQL")) {
                        if (field.toString().equalsIgnoreCase("lsn")) {
                            lsn = ((Struct) k).getInt64("value");
                        }
                        if (field.toString().equalsIgnoreCase("txId")) {
                            txId = ((Struct) k).getInt64("value");
                        }
                        identifier = String.valueOf(txId) + "_" + String.valueOf(lsn);
                    }
                    if (structValue.getString("DATA_STORE").equalsIgnoreCase("MYSQL")) {

                        if (field.toString().equalsIgnoreCase("file")) {
                            binFileName = ((Struct) k).get("value").toString();
                        }
                        if (field.toString().equalsIgnoreCase("pos")) {
                            position = ((Struct) k).get("value").toString();
                        }
                        if (field.toString().equalsIgnoreCase("gtid")) {
                            gtId = ((Struct) k).get("value").toString();
                        }

                        identifier = binFileName + "_" + position;

                        if (!StringUtils.isBlank(gtId)) {
                            identifier = identifier + "_" + gtId;
                        }
                    }
                    if ("ORACLE".equalsIgnoreCase(structValue.getString("DATA_STORE"))) {
                        if (field.toString().equalsIgnoreCase("SCN")) {
                            scn = ((Struct) k).getInt64("value");
                            identifier = String.valueOf(scn);
                        }
                    }
                }

            }
        }
        return identifier;
    }

    public Object[] getObjectRow(Schema dataSchema) {
        // Reserves slots beyond the schema's fields: with 10 fields this gives 15 elements for OGG
        // and 16 otherwise.
        return isOggType ? new Object[dataSchema.fields().size() + 5] :
                new Object[dataSchema.fields().size() + 6];
    }

    public void createSinkHeartbeat(ConnectorClient connectorClient, Struct structValue,
                                    String targetConnectionId, String sourceValue, String jobExecutionId,
                                    String targetTaskId) {
        // Only events that carry a heartbeat identifier are handled.
        if (structValue.toString().contains("HEARTBEAT_IDENTIFIER")) {
            HeartBeatResponse heartbeat=null;
            Response response = connectorClient.getExistingHeartbeat(
                    structValue.getString("HEARTBEAT_IDENTIFIER"));
            if (response.getStatus() == 200){
                heartbeat = response.readEntity(HeartBeatResponse.class);
            }
            // Creation is skipped when an existing heartbeat already has a target task; a non-200
            // lookup or a blank task id leads to a new sink heartbeat stamped with the current
            // time.
            if (heartbeat != null && StringUtils.isNotBlank(heartbeat.getTargetTaskId())) {
                return;
            }
            connectorClient.createSinkHeartbeat(sourceValue, structValue.getString(tableNameString),
                    System.currentTimeMillis(), structValue.getString("HEARTBEAT_IDENTIFIER"),
                    targetConnectionId, jobExecutionId, targetTaskId);
            log.info("completed create sink heartbeat");
        }
    }

    public Boolean getOggFormat(String messageFormat) {
        return messageFormat.equals("ogg");
    }

    public String getOperation(Struct structValue) {
        return isOggType ? structValue.getString("op_type") : structValue.getString("OPERATION");
    }

    public static long convertToDatetime(String date) {
        // Replaces the character following the yyyy-MM-dd part with a space
        String dateFormatted = date.substring(0, date.indexOf('-') + 6) + " " + date.substring(date.indexOf('-') + 7);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        // Parsing the date time string
        LocalDateTime dateTime = LocalDateTime.parse(dateFormatted, formatter);
        // The local time is read in the JVM's default zone before it is converted to epoch
        // milliseconds.
        long millis = dateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        return millis;
    }
}

/*
 * Turns one Kafka record that carries a DRS message from a MySQL source into a Connect Struct. The
 * record value is parsed into a map. When the DDL flag is true, the redo SQL goes through
 * MySQLDDLParser and the DDL struct builder. Otherwise the DML struct builder handles the message.
 * Three cases return null instead of throwing: an unparsable message, a DDL statement that is not
 * captured, and any runtime error while formatting.
 */
package com.huawei.cdc.connect.drs.reader;

import com.huawei.cdc.connect.drs.consumer.parser.DRSToCDLSchemaParser;
import com.huawei.cdc.connect.drs.consumer.util.DrsMessageConst;
import com.huawei.cdc.connect.drs.parser.DrsCommonUtil;
import com.huawei.cdc.parser.java.mysql.MySQLDDLParser;
import com.huawei.cdc.parser.operations.ddl.DDLOperation;

import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.connect.data.Struct;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads DRS messages of a MySQL source: column types come from "mysqlType".
 */
public class MysqlReader implements Reader {

    private static final Logger log = LoggerFactory.getLogger(MysqlReader.class);

    /**
     * The datastore label passed to both the DDL and the DML struct builders.
     */
    private static final String DATASTORE_TYPE = "mysql";

    private final DrsCommonUtil drsCommonUtil = new DrsCommonUtil();

    private final DRSToCDLSchemaParser schemaParser = new DRSToCDLSchemaParser();

    private final MySQLDDLParser ddlParser = new MySQLDDLParser();

    @Override
    public Struct read(ConsumerRecord<String, String> record, String heartbeatIdentifier) {
        // The record's offset, key and partition are passed along with the value. A null map means
        // the value could not be parsed, and read returns null.
        Map<String, Object> drsMessage = drsCommonUtil.parseStringToMap(record.value(), record.offset(),
                record.key(), record.partition());
        if (drsMessage == null) {
            return null;
        }
        String database = (String) drsMessage.get(DrsMessageConst.DRS_DATABASE_NAME_FIELD);
        String table = (String) drsMessage.get(DrsMessageConst.DRS_TABLE_NAME_FIELD);
        try {
            // String.valueOf followed by parseBoolean accepts either a Boolean or the text "true"
            // in any case. A missing flag becomes "null" and reads as false, so that message is
            // handled as DML.
            if (Boolean.parseBoolean(String.valueOf(drsMessage.get(DrsMessageConst.DRS_DDL_FLAG_FIELD)))) {
                // The redo SQL is parsed together with the message's database name. The cast means
                // any other operation type ends in the catch below.
                DDLOperation ddlOperation = (DDLOperation) ddlParser.parseStatement(
                        (String) drsMessage.get(DrsMessageConst.DRS_SQL_REDO_FIELD), database);
                // A null operation means the parser does not capture this statement, so it is
                // logged at info level and dropped.
                if (ddlOperation == null) {
                    log.info(DrsCommonUtil.MESSAGE + " is a DDL that is not captured.", record.offset(),
                            record.key(), record.partition());
                    return null;
                }
                return schemaParser.getCDLDDLMessageStruct(drsMessage, DATASTORE_TYPE, table, ddlOperation);
            }
            // The DML builder returns a map, and only its cdlDMLMessageStruct entry is returned.
            // If that key is absent, the result is null.
            return schemaParser.getCDLDMLMessageStruct(drsMessage, DATASTORE_TYPE, table, heartbeatIdentifier)
                    .get("cdlDMLMessageStruct");
        } catch (RuntimeException e) {
            log.error(DrsCommonUtil.MESSAGE + " couldn't be formatted.", record.offset(), record.key(),
                    record.partition(), e);
            // Any RuntimeException, including a ClassCastException from the casts above, is logged
            // with the record's offset, key and partition and turns into a null result.
            return null;
        }
    }
}

package com.huawei.cdc.common.models.oracle;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.Struct;

/**
 * The message schema of one DML row with its data, before-image, primary key and transaction
 * structs and the row's LOB columns.
 */
public class DataSchemaStruct {

    private final Schema dmlRowSchema;
    private final Struct dataStruct;
    private final Struct beforeDataStruct;
    private final Struct primaryKeyStruct;
    private final String lobFields;
    private final Struct transactionStruct;

    public DataSchemaStruct(Schema dmlRowSchema, Struct dataStruct, Struct beforeDataStruct, Struct primaryKeyStruct,
            String lobFields, Struct transactionStruct) {
        this.dmlRowSchema = dmlRowSchema;
        this.dataStruct = dataStruct;
        this.beforeDataStruct = beforeDataStruct;
        this.primaryKeyStruct = primaryKeyStruct;
        this.lobFields = lobFields;
        this.transactionStruct = transactionStruct;
    }

    public Schema getDmlRowSchema() {
        return dmlRowSchema;
    }

    public Struct getDataStruct() {
        return dataStruct;
    }

    public Struct getBeforeDataStruct() {
        return beforeDataStruct;
    }

    public Struct getPrimaryKeyStruct() {
        return primaryKeyStruct;
    }

    public String getLobFields() {
        return lobFields;
    }
}

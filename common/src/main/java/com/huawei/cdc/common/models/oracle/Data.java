package com.huawei.cdc.common.models.oracle;

import java.sql.Timestamp;

/**
 * One LogMiner row: its SCN, owner, table, redo SQL, time and operation.
 */
public class Data {

    private final Long scn;
    private final String segOwner;
    private final String segName;
    private final String sqlRedo;
    private final Timestamp timeStamp;
    private final String operation;

    public Data(Long scn, String segOwner, String segName, String sqlRedo, Timestamp timeStamp, String operation) {
        this.scn = scn;
        this.segOwner = segOwner;
        this.segName = segName;
        this.sqlRedo = sqlRedo;
        this.timeStamp = timeStamp;
        this.operation = operation;
    }

    public Long getScn() {
        return scn;
    }

    public String getSegOwner() {
        return segOwner;
    }

    public String getSegName() {
        return segName;
    }

    public Timestamp getTimeStamp() {
        return timeStamp;
    }

    public String getOperation() {
        return operation;
    }
}

/*
 * Extends the comparison summary with an update count and with the keys of rows found out of sync,
 * and turns those keys into typed detail records for JSON output. The three key lists start empty.
 * addOutOfSyncDetails reads them and stores its result as the details list, which the
 * out.sync.details getter exposes. Details stay null until addOutOfSyncDetails or the setter runs.
 */
package com.huawei.cdc.datacomparison;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;
import java.util.List;

public class DataComparisonObject extends CompareObject {

    /**
     * Package-private, unlike the inherited counts; it is serialized through the
     * out.sync.update.records accessors and printed by toString.
     */
    int outOfSyncUpdateRecords;
    /**
     * Because the key lists start empty, addOutOfSyncDetails on a fresh object returns an empty
     * list instead of failing.
     */
    private List<String> outOfSyncInserts = new LinkedList<>();
    private List<String> outOfSyncUpdates = new LinkedList<>();
    private List<String> outOfSyncDeletes = new LinkedList<>();
    private List<OutOfSyncDetail> outOfSyncDetails;

    /**
     * Rebuilds the details list on each call and replaces any previous one. Entries come in order:
     * inserts, then updates, then deletes.
     */
    public List<OutOfSyncDetail> addOutOfSyncDetails() {
        outOfSyncDetails = new LinkedList<>();
        for (String s : this.outOfSyncInserts) {
            outOfSyncDetails.add(new OutOfSyncDetail(s, "", "insert"));
        }
        for (String s : this.outOfSyncUpdates) {
            // An updated row exists on both sides, so the same key fills both slots; inserts leave
            // the target key empty and deletes leave the source key empty. For example, inserts
            // [7], updates [3] and deletes [9] give (7,"",insert), (3,3,update) and ("",9,delete).
            outOfSyncDetails.add(new OutOfSyncDetail(s, s, "update"));
        }
        for (String s : this.outOfSyncDeletes) {
            outOfSyncDetails.add(new OutOfSyncDetail("", s, "delete"));
        }
        return outOfSyncDetails;
    }

    /**
     * Prints the details as they stand, which is null if they were never built, and calls
     * getDurationInMs, so the duration must be set first.
     */
    @Override
    public String toString() {
        return "DataComparisonObject{" +
                "sourceEntity='" + getSourceEntity() + '\'' +
                ", targetEntity='" + getTargetEntity() + '\'' +
                ", OutOfSyncInsertRecords=" + getOutOfSyncInsertRecords() +
                ", OutOfSyncUpdateRecords=" + this.outOfSyncUpdateRecords +
                ", OutOfSyncDeleteRecords=" + getOutOfSyncDeleteRecords() +
                ", startTime='" + getStartTime() + '\'' +
                ", durationInMs=" + getDurationInMs() +
                ", OutOfSyncDetails=" + this.outOfSyncDetails +
                '}';
    }

    @JsonProperty("out.sync.update.records")
    public int getOutOfSyncUpdateRecords() {
        return this.outOfSyncUpdateRecords;
    }

    @JsonProperty("out.sync.update.records")
    public void setOutOfSyncUpdateRecords(int outOfSyncUpdateRecords) {
        this.outOfSyncUpdateRecords = outOfSyncUpdateRecords;
    }

    @JsonProperty("out.sync.details")
    public List<OutOfSyncDetail> getOutOfSyncDetails() {
        return outOfSyncDetails;
    }

    @JsonProperty("out.sync.details")
    public void setOutOfSyncDetails(List<OutOfSyncDetail> outOfSyncDetails) {
        this.outOfSyncDetails = outOfSyncDetails;
    }

    /**
     * The constructor sets each field once, and the fields are exposed read-only through getters
     * with JSON names.
     */
    public static class OutOfSyncDetail {
        String sourcePrimaryKey;
        String targetPrimaryKey;
        String outOfSyncType;

        public OutOfSyncDetail(String sourcePrimaryKey, String targetPrimaryKey, String outOfSyncType) {
            this.sourcePrimaryKey = sourcePrimaryKey;
            this.targetPrimaryKey = targetPrimaryKey;
            this.outOfSyncType = outOfSyncType;
        }

        @JsonProperty("source.primary.key")
        public String getSourcePrimaryKey() {
            return sourcePrimaryKey;
        }

        @JsonProperty("target.primary.key")
        public String getTargetPrimaryKey() {
            return targetPrimaryKey;
        }

        @JsonProperty("out.sync.type")
        public String getOutOfSyncType() {
            return outOfSyncType;
        }

        @Override
        public String toString() {
            return "outOfSyncDetail{" +
                    "sourcePrimaryKey='" + sourcePrimaryKey + '\'' +
                    ", targetPrimaryKey='" + targetPrimaryKey + '\'' +
                    ", outOfSyncType='" + outOfSyncType + '\'' +
                    '}';
        }
    }
}

/*
 * Carries a job's position and progress metrics as plain strings: file, pos, gtid, scn and
 * processed data. Chained setters return this, and getters return the raw values with no parsing
 * or checks.
 */
package com.huawei.cdc.service.job.view;

public class JobMetricInfo {
    private String file;
    private String pos;
    private String gtid;
    private String scn;
    private String processedData;

    /**
     * Only the implicit no-argument constructor exists, so every field starts null until its
     * setter is called.
     */
    public JobMetricInfo setFile(String file) {
        this.file = file;
        return this;
    }

    public JobMetricInfo setPos(String pos) {
        this.pos = pos;
        return this;
    }

    public JobMetricInfo setGtid(String gtid) {
        this.gtid = gtid;
        return this;
    }

    public JobMetricInfo setScn(String scn) {
        this.scn = scn;
        return this;
    }

    public JobMetricInfo setProcessedData(String processedData) {
        this.processedData = processedData;
        return this;
    }

    public String getFile() {
        return file;
    }

    public String getPos() {
        return pos;
    }

    public String getGtid() {
        return gtid;
    }

    public String getScn() {
        return scn;
    }

    public String getProcessedData() {
        return processedData;
    }
}

/*
 * Builds a job view from a column map keyed by upper-case column names. It turns timestamps into
 * local date-times and fills defaults when the status or latest execution id is missing. Link
 * names, link types and the job type detail are not read from the map and must be set through the
 * chained setters afterwards.
 */
package com.huawei.cdc.service.job.view;

import com.huawei.cdc.metadata.models.ApplicationStatus;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.TimeZone;

public class JobView {
    /**
     * id and both connector ids are primitive ints, so a view built by the no-argument constructor
     * reports 0 for them.
     */
    private int id;
    private String name;
    private String jobType;
    private String jobTypeDetail;
    private String status;
    private String description;
    private LocalDateTime createDate;
    private LocalDateTime updateDate;
    private String createUser;
    private String updateUser;
    private int sourceConnectorId;
    private int targetConnectorId;
    private String sourceProperties;
    private String targetProperties;

    private String sourceLinkName;
    private String targetLinkName;

    private String sourceLinkType;
    private String targetLinkType;

    private int latestSubmissionId;
    private String properties;

    /**
     * Column values are cast directly, so ID, SOURCE_CONNECTOR_ID and TARGET_CONNECTOR_ID must be
     * present as non-null Integers. Unboxing null throws NullPointerException, and any other type
     * throws ClassCastException.
     */
    public JobView(Map<String, Object> map) {
        this.id = (int) map.get("ID");
        this.name = (String) map.get("NAME");
        this.jobType = (String) map.get("JOB_TYPE");
        this.description = (String) map.get("DESCRIPTION");
        // CREATE_DATE must be a non-null java.sql.Timestamp. Its epoch milliseconds are read in
        // the JVM default time zone, so one stored instant gives different wall-clock values on
        // hosts set to different zones.
        this.createDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(((Timestamp) map
                .get("CREATE_DATE")).getTime()),
                TimeZone.getDefault().toZoneId());
        // UPDATE_DATE follows the same conversion and the same non-null rule as CREATE_DATE.
        this.updateDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(((Timestamp) map
                .get("UPDATE_DATE")).getTime()),
                TimeZone.getDefault().toZoneId());
        this.createUser = (String) map.get("CREATE_USER");
        this.updateUser = (String) map.get("UPDATE_USER");
        // A missing or null STATUS falls back to the status string of ApplicationStatus.NEW, so a
        // row built from the map always has a status.
        this.status = map.get("STATUS") != null
                ? (String) map.get(
                        "STATUS") : ApplicationStatus.NEW.getStatus();
        this.sourceConnectorId = (int) map.get("SOURCE_CONNECTOR_ID");
        this.targetConnectorId = (int) map.get("TARGET_CONNECTOR_ID");
        this.sourceProperties = (String) map.get("SOURCE_PROPERTIES");
        this.targetProperties = (String) map.get("TARGET_PROPERTIES");
        // EID is optional. When it is null or absent, latestSubmissionId becomes -1 instead of a
        // real id; when present, it must be an Integer.
        this.latestSubmissionId = map.get("EID") != null
                ? (int) map.get("EID") : -1;
        this.properties = (String) map.get("PROPERTIES");
    }

    /**
     * Setters return this for chaining and overwrite, without checks, whatever the map constructor
     * set.
     */
    public JobView setId(int id) {
        this.id = id;
        return this;
    }

    public JobView setName(String name) {
        this.name = name;
        return this;
    }

    public JobView setJobType(String jobType) {
        this.jobType = jobType;
        return this;
    }

    public JobView setJobTypeDetail(String jobTypeDetail) {
        this.jobTypeDetail = jobTypeDetail;
        return this;
    }

    public JobView setStatus(String status) {
        this.status = status;
        return this;
    }

    public JobView setDescription(String description) {
        this.description = description;
        return this;
    }

    public JobView setCreateDate(LocalDateTime createDate) {
        this.createDate = createDate;
        return this;
    }

    public JobView setUpdateDate(LocalDateTime updateDate) {
        this.updateDate = updateDate;
        return this;
    }

    public JobView setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }

    public JobView setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
        return this;
    }

    public JobView setSourceConnectorId(int sourceConnectorId) {
        this.sourceConnectorId = sourceConnectorId;
        return this;
    }

    public JobView setTargetConnectorId(int targetConnectorId) {
        this.targetConnectorId = targetConnectorId;
        return this;
    }

    public JobView setSourceProperties(String sourceProperties) {
        this.sourceProperties = sourceProperties;
        return this;
    }

    public JobView setTargetProperties(String targetProperties) {
        this.targetProperties = targetProperties;
        return this;
    }

    public JobView setSourceLinkName(String sourceLinkName) {
        this.sourceLinkName = sourceLinkName;
        return this;
    }

    public JobView setTargetLinkName(String targetLinkName) {
        this.targetLinkName = targetLinkName;
        return this;
    }

    public JobView setSourceLinkType(String sourceLinkType) {
        this.sourceLinkType = sourceLinkType;
        return this;
    }

    public JobView setTargetLinkType(String targetLinkType) {
        this.targetLinkType = targetLinkType;
        return this;
    }

    public JobView setLatestSubmissionId(int latestSubmissionId) {
        this.latestSubmissionId = latestSubmissionId;
        return this;
    }

    public JobView setProperties(String properties) {
        this.properties = properties;
        return this;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getJobType() {
        return jobType;
    }

    public String getJobTypeDetail() {
        return jobTypeDetail;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public LocalDateTime getCreateDate() {
        return createDate;
    }

    public LocalDateTime getUpdateDate() {
        return updateDate;
    }

    public String getCreateUser() {
        return createUser;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public int getSourceConnectorId() {
        return sourceConnectorId;
    }

    public int getTargetConnectorId() {
        return targetConnectorId;
    }

    public String getSourceProperties() {
        return sourceProperties;
    }

    public String getTargetProperties() {
        return targetProperties;
    }

    public String getSourceLinkName() {
        return sourceLinkName;
    }

    public String getTargetLinkName() {
        return targetLinkName;
    }

    public String getSourceLinkType() {
        return sourceLinkType;
    }

    public String getTargetLinkType() {
        return targetLinkType;
    }

    public int getLatestSubmissionId() {
        return latestSubmissionId;
    }

    public String getProperties() {
        return properties;
    }

    /**
     * Leaves status null and latestSubmissionId 0, unlike the map constructor, which defaults them
     * to NEW's status string and -1.
     */
    public JobView() {
    }
}

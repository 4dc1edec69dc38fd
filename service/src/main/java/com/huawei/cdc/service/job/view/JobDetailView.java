/*
 * Holds job detail fields for display. The name and the source and target property strings come
 * from a job definition, while types, rates, a submission id, three time-lag strings, Kafka
 * properties and an app tracking URL are set afterwards. Setters return this so values can be
 * chained after construction, and no field is checked or derived.
 */
package com.huawei.cdc.service.job.view;

import com.huawei.cdc.metadata.models.CdcJobDefinition;

public class JobDetailView {
    private String name;
    private String sourceProperties;
    private String targetProperties;
    private String kafkaProperties;
    private String sourceType;
    private String targetType;
    private String crawlRate;
    private String consumptionRate;
    /**
     * A primitive int, so an unset submission id reads as 0 rather than null.
     */
    private int submissionId;
    /**
     * Lags are held as ready-made strings, and nothing here derives totalTimeLag from the other
     * two.
     */
    private String sourceToKafkaTimeLag;
    private String kafkaToTargetTimeLag;
    private String totalTimeLag;
    private String appTrackingUrl;

    /**
     * Copies only the name and the two property strings from the definition. Every other field
     * stays null, and submissionId stays 0, until its setter is called.
     */
    public JobDetailView(CdcJobDefinition jobDefinition) {
        this.sourceProperties = jobDefinition.getSourceProperties();
        this.targetProperties = jobDefinition.getTargetProperties();
        this.name = jobDefinition.getName();
    }

    /**
     * Each setter returns this, so new JobDetailView(def).setSourceType(s).setTargetType(t) fills
     * both fields in one expression.
     */
    public JobDetailView setName(String name) {
        this.name = name;
        return this;
    }

    public JobDetailView setSourceProperties(String sourceProperties) {
        this.sourceProperties = sourceProperties;
        return this;
    }

    public JobDetailView setTargetProperties(String targetProperties) {
        this.targetProperties = targetProperties;
        return this;
    }

    public JobDetailView setKafkaProperties(String kafkaProperties) {
        this.kafkaProperties = kafkaProperties;
        return this;
    }

    public JobDetailView setSourceType(String sourceType) {
        this.sourceType = sourceType;
        return this;
    }

    public JobDetailView setTargetType(String targetType) {
        this.targetType = targetType;
        return this;
    }

    public JobDetailView setCrawlRate(String crawlRate) {
        this.crawlRate = crawlRate;
        return this;
    }

    public JobDetailView setConsumptionRate(String consumptionRate) {
        this.consumptionRate = consumptionRate;
        return this;
    }

    public JobDetailView setSubmissionId(int submissionId) {
        this.submissionId = submissionId;
        return this;
    }

    public JobDetailView setSourceToKafkaTimeLag(String sourceToKafkaTimeLag) {
        this.sourceToKafkaTimeLag = sourceToKafkaTimeLag;
        return this;
    }

    public JobDetailView setKafkaToTargetTimeLag(String kafkaToTargetTimeLag) {
        this.kafkaToTargetTimeLag = kafkaToTargetTimeLag;
        return this;
    }

    public JobDetailView setTotalTimeLag(String totalTimeLag) {
        this.totalTimeLag = totalTimeLag;
        return this;
    }

    public JobDetailView setAppTrackingUrl(String appTrackingUrl) {
        this.appTrackingUrl = appTrackingUrl;
        return this;
    }

    public String getName() {
        return name;
    }

    public String getSourceProperties() {
        return sourceProperties;
    }

    public String getTargetProperties() {
        return targetProperties;
    }

    public String getKafkaProperties() {
        return kafkaProperties;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getTargetType() {
        return targetType;
    }

    public String getCrawlRate() {
        return crawlRate;
    }

    public String getConsumptionRate() {
        return consumptionRate;
    }

    public int getSubmissionId() {
        return submissionId;
    }

    public String getSourceToKafkaTimeLag() {
        return sourceToKafkaTimeLag;
    }

    public String getKafkaToTargetTimeLag() {
        return kafkaToTargetTimeLag;
    }

    public String getTotalTimeLag() {
        return totalTimeLag;
    }

    public String getAppTrackingUrl() {
        return appTrackingUrl;
    }

    /**
     * Leaves every field unset, including name and both property strings, which the definition
     * constructor would fill.
     */
    public JobDetailView() {
    }
}

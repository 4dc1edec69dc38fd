/*
 * Maps one named metric of a job execution to the CDC_JOB_DETAIL_METRIC table. Its key is the pair
 * of execution id and metric name, declared through CdcJobDetailMetricIds. Each execution
 * therefore holds at most one row per name: persisting a duplicate pair fails, and merging one
 * replaces the existing row. The other columns hold the batch, category, sub-category,
 * description, value, unit and insert time exactly as given.
 */
package com.huawei.cdc.metadata.models;

import com.huawei.cdc.metadata.models.common.BaseMetadata;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Entity
@IdClass(CdcJobDetailMetricIds.class)
@Table(name = "CDC_JOB_DETAIL_METRIC")
public class CdcJobDetailMetric extends BaseMetadata {
    private static final long serialVersionUID = 1L;

    @Column(name = "BATCH_ID")
    private Integer batchId;

    @Column(name = "CATEGORY")
    private String category;

    @Column(name = "DESCRIPTION")
    private String description;

    /**
     * metricId maps the ID column but carries no Id annotation, so it is not part of the key and
     * find never looks it up by it.
     */
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", columnDefinition = "serial")
    private Integer metricId;

    @Column(name = "INSERT_TIME")
    private LocalDateTime insertTime;

    /**
     * jobExecutionId and name together form the key; their names and types must match the fields
     * of CdcJobDetailMetricIds for the IdClass mapping to work.
     */
    @Id
    @Column(name = "JOB_EXECUTION_ID", nullable = false)
    private Integer jobExecutionId;

    @Id
    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "VALUE")
    private String value;

    @Column(name = "SUB_CATEGORY")
    private String subCategory;

    @Column(name = "UNIT")
    private String unit;

    public void setBatchId(Integer batchId) {
        this.batchId = batchId;
    }

    public Integer getBatchId() {
        return batchId;
    }

    public void setCATEGORY(String category) {
        this.category = category;
    }

    public String getCATEGORY() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * setID and getID read and write metricId, not a key field.
     */
    public void setID(Integer id) {
        this.metricId = id;
    }

    public Integer getID() {
        return this.metricId;
    }

    /**
     * Nothing here fills insertTime on save; it holds only what the caller sets.
     */
    public void setInsertTime(LocalDateTime insertTime) {
        this.insertTime = insertTime;
    }

    public LocalDateTime getInsertTime() {
        return insertTime;
    }

    public void setJobExecutionId(Integer jobExecutionId) {
        this.jobExecutionId = jobExecutionId;
    }

    public Integer getJobExecutionId() {
        return jobExecutionId;
    }

    public void setNAME(String name) {
        this.name = name;
    }

    public String getNAME() {
        return name;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public String getSubCategory() {
        return subCategory;
    }

    public void setUNIT(String unit) {
        this.unit = unit;
    }

    public String getUNIT() {
        return unit;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Prints every column, including the inherited create and update fields; values are
     * concatenated as they are, so null fields print as null.
     */
    @Override
    public String toString() {
        return "JobDetailMetric{" +
                "batchId=" + batchId +
                ", category='" + category + '\'' +
                ", createDate=" + getCreateDate() +
                ", createUser='" + getCreateUser() + '\'' +
                ", description='" + description + '\'' +
                ", metricId=" + metricId +
                ", insertTime=" + insertTime +
                ", jobExecutionId=" + jobExecutionId +
                ", name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", subCategory='" + subCategory + '\'' +
                ", unit='" + unit + '\'' +
                ", updateDate=" + getUpdateDate() +
                ", updateUser='" + getUpdateUser() + '\'' +
                '}';
    }
}

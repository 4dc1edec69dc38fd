/*
 * Maps CDC_METRICS as a write-only bean: every column has a setter and none has a getter. Rows
 * from one REST call are linked only by a shared BATCH_ID value, with no parent row or foreign key
 * declared here. The measured value is stored as text next to its unit, so the caller formats
 * numbers before setting them.
 */
package com.huawei.cdc.metadata.models;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity for the CDC_METRICS table: one measured value of a REST endpoint call. The rows written
 * for one call share a batch id.
 */
@Entity
@Table(name = "CDC_METRICS")
public class Metrics implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", columnDefinition = "serial")
    private Integer id;

    /**
     * No generation is declared here, so the caller must give every row of one call the same
     * number.
     */
    @Column(name = "BATCH_ID")
    private Integer batchId;

    @Column(name = "METRIC_NAME")
    private String metricName;

    @Column(name = "CATEGORY")
    private String category;

    @Column(name = "SUB_CATEGORY")
    private String subCategory;

    /**
     * Text column: 12.5 is stored as "12.5", and ordering on it is textual, so "100" comes before
     * "9".
     */
    @Column(name = "VALUE")
    private String value;

    @Column(name = "UNIT")
    private String unit;

    @Column(name = "PROPERTIES")
    private String properties;

    /**
     * The caller sets the time; LocalDateTime stores no zone.
     */
    @Column(name = "CREATE_DATE")
    private LocalDateTime createDate;

    public void setBatchId(Integer batchId) {
        this.batchId = batchId;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }

    public void setCreateDate(LocalDateTime createDate) {
        this.createDate = createDate;
    }
}

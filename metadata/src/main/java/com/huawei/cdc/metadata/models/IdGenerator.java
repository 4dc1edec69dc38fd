/*
 * Maps the IdGenerator table as a JPA entity. Persisting a row with a feature name makes the
 * database assign the next value of its serial identity column, which the entity exposes as
 * batchIdSequence.
 */
package com.huawei.cdc.metadata.models;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "IdGenerator")
public class IdGenerator implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Serves as both primary key and generated number. It stays null until the insert is flushed,
     * after which getBatchIdSequence returns the assigned value.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "BATCH_ID_SEQUENCE", columnDefinition = "serial")
    private Integer batchIdSequence;

    /**
     * Required: a row cannot be persisted without a feature name.
     */
    @Column(name = "FEATURE_NAME", nullable = false)
    private String featureName;

    @Override
    public String toString() {
        return "IdGenerator{" +
                "batchIdSequence=" + batchIdSequence +
                ", featureName='" + featureName + '\'' +
                '}';
    }

    public Integer getBatchIdSequence() {
        return batchIdSequence;
    }

    public void setBatchIdSequence(Integer batchIdSequence) {
        this.batchIdSequence = batchIdSequence;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }
}

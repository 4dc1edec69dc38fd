/*
 * Maps one row of COMPARE_DEFINITION_DETAILS as a JPA entity describing a comparison. It holds a
 * required name, the job definition it belongs to, and a source and a target entity, each with its
 * own text properties field. Description, audit values and general properties come from the
 * CommonMetadata hierarchy and are read here only through inherited getters in toString.
 * Everything else is plain getter and setter access.
 */
package com.huawei.cdc.metadata.models;

import com.huawei.cdc.metadata.models.common.CommonMetadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "COMPARE_DEFINITION_DETAILS")
public class DcJobCompareDefinition extends CommonMetadata {

    private static final long serialVersionUID = 1L;

    /**
     * The database identity column assigns the key on insert, so id is null until the entity is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", columnDefinition = "serial")
    private Integer id;

    /**
     * Required: nullable = false, so a definition must be named before it is persisted.
     */
    @Column(name = "NAME", nullable = false)
    private String name;

    /**
     * Holds the job definition id as text, while CdcJobExecution keeps its jobDefinitionId as an
     * Integer. Matching the two needs a conversion, e.g. Integer 42 against "42".
     */
    @Column(name = "JOB_DEFINITION_ID")
    private String jobDefinitionId;

    @Column(name = "SOURCE_ENTITY")
    private String sourceEntity;

    @Column(name = "TARGET_ENTITY")
    private String targetEntity;

    /**
     * Each side's properties are stored as an opaque string; this entity does not parse or
     * validate them.
     */
    @Column(name = "SOURCE_ENTITY_PROPERTIES")
    private String sourceEntityProperties;

    @Column(name = "TARGET_ENTITY_PROPERTIES")
    private String targetEntityProperties;

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJobDefinitionId() {
        return jobDefinitionId;
    }

    public void setJobDefinitionId(String jobDefinitionId) {
        this.jobDefinitionId = jobDefinitionId;
    }

    public String getSourceEntityProperties() {
        return sourceEntityProperties;
    }

    public void setSourceEntityProperties(String sourceEntityProperties) {
        this.sourceEntityProperties = sourceEntityProperties;
    }

    public String getTargetEntityProperties() {
        return targetEntityProperties;
    }

    public void setTargetEntityProperties(String targetEntityProperties) {
        this.targetEntityProperties = targetEntityProperties;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /**
     * Builds the text through getters, including the inherited description, audit and properties
     * values, so it reflects any overriding getter.
     */
    @Override
    public String toString() {
        return "DcJobCompareDefinition{" +
                "id=" + id + '\'' +
                "name=" + this.getName() + '\'' +
                "jobDefinitionId=" + this.getJobDefinitionId() + '\'' +
                "description=" + this.getDescription() + '\'' +
                "createDate=" + this.getCreateDate() + '\'' +
                "createUser=" + this.getCreateUser() + '\'' +
                "updateDate=" + this.getUpdateDate() + '\'' +
                "updateUser=" + this.getUpdateUser() + '\'' +
                "sourceEntity=" + this.getSourceEntity() + '\'' +
                "targetEntity=" + this.getTargetEntity() + '\'' +
                "sourceEntityProperties=" + this.getSourceEntityProperties() + '\'' +
                "targetEntityProperties=" + this.getTargetEntityProperties() + '\'' +
                "properties=" + this.getProperties() + '\'' +
                '}';
    }

}

/*
 * Maps the CDC_EXECUTION_ENV table: a generated serial id, a required name and a free-form type.
 * The audit columns, description and properties come from CommonMetadata. The id has a getter but
 * no setter, so only the database assigns it, on insert.
 */
package com.huawei.cdc.metadata.models;

import com.huawei.cdc.metadata.models.common.CommonMetadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity for the CDC_EXECUTION_ENV table: an execution environment whose properties hold its
 * connection settings as JSON.
 */
@Entity
@Table(name = "CDC_EXECUTION_ENV")
public class CdcExecutionEnv extends CommonMetadata {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", columnDefinition = "serial")
    private Integer id;

    /**
     * NAME is declared not null, so persisting an environment without a name fails at the
     * database.
     */
    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "TYPE")
    private String type;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

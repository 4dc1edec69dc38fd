/*
 * Adds DESCRIPTION and PROPERTIES columns to the audit columns and stores both strings unchanged.
 * CdcConnection overrides the properties accessors to encrypt on write and decrypt on read.
 */
package com.huawei.cdc.metadata.models.common;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Mapped superclass adding a description and a properties text to the audit columns.
 */
@MappedSuperclass
public class CommonMetadata extends BaseMetadata {

    private static final long serialVersionUID = 1L;

    @Column(name = "DESCRIPTION")
    private String description;

    /**
     * One opaque string, such as the link JSON of CdcConnection; this class does not parse or
     * validate it.
     */
    @Column(name = "PROPERTIES")
    private String properties;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getProperties() {
        return properties;
    }

    public void setProperties(String properties) {
        this.properties = properties;
    }
}

package com.huawei.cdc.metadata.models;

import com.huawei.cdc.metadata.models.common.BaseMetadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity for the CDC_DISTRIBUTE_LOCK table. RESOURCE is unique, so a second insert for a resource
 * that is already locked fails and its transaction rolls back.
 */
@Entity
@Table(name = "CDC_DISTRIBUTE_LOCK")
public class CdcDistributeLockEntity extends BaseMetadata {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", columnDefinition = "serial")
    private Integer id;

    @Column(name = "RESOURCE", nullable = false, unique = true)
    private String resource;

    public void setResource(String resource) {
        this.resource = resource;
    }
}

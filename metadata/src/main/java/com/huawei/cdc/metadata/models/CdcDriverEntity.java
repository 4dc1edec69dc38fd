/*
 * Maps a row of CDC_DRIVER_ENTITY to a JPA entity with an identity key, a unique file name, a
 * path, a version and a nodes string. Setters return this so calls can be chained, and the
 * remaining fields come from BaseMetadata.
 */
package com.huawei.cdc.metadata.models;

import com.huawei.cdc.metadata.models.common.BaseMetadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CDC_DRIVER_ENTITY")
public class CdcDriverEntity extends BaseMetadata {

    private static final long serialVersionUID = 1L;
    /**
     * The database assigns the id on insert, so it stays null on a new object until the insert
     * runs.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", nullable = false)
    private Integer id;

    /**
     * Unique at the database level, so saving a second driver with the same file name fails when
     * the insert reaches the database.
     */
    @Column(name = "FILE_NAME", unique = true)
    private String name;

    @Column(name = "PATH")
    private String path;

    @Column(name = "VERSION")
    private String version;

    @Column(name = "UNDISTRIBUTED_NODES")
    private String undistributedNodes;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CdcDriverEntity setName(String name) {
        this.name = name;
        return this;
    }

    public String getPath() {
        return path;
    }

    public CdcDriverEntity setPath(String path) {
        this.path = path;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public CdcDriverEntity setVersion(String version) {
        this.version = version;
        return this;
    }

    public CdcDriverEntity setId(Integer id) {
        this.id = id;
        return this;
    }

    public String getUndistributedNodes() {
        return undistributedNodes;
    }

    public CdcDriverEntity setUndistributedNodes(String undistributedNodes) {
        this.undistributedNodes = undistributedNodes;
        return this;
    }
}

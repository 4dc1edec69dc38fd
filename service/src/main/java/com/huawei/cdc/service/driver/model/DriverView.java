/*
 * Carries one driver metadata row in the shape the query endpoint returns as JSON. The entity
 * constructor copies every field. Most setters return `this` for chaining, but the id and
 * undistributed-node setters are void. Two getter/setter pairs, `…Nodes` and `…Node`, read and
 * write the same `unDistributeNodes` field.
 */
package com.huawei.cdc.service.driver.model;

import com.huawei.cdc.metadata.models.CdcDriverEntity;

import java.time.LocalDateTime;

public class DriverView {
    private String name;
    private String path;
    private String version;
    private LocalDateTime createTime;
    private String unDistributeNodes;
    private int id;
    private String createUser;

    public String getUnDistributeNodes() {
        return unDistributeNodes;
    }

    public void setUnDistributeNodes(String unDistributeNodes) {
        this.unDistributeNodes = unDistributeNodes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Alias for `getUnDistributeNodes`: a getter-based serializer sees two properties holding the
     * same value.
     */
    public String getUnDistributeNode() {
        return unDistributeNodes;
    }

    public void setUnDistributeNode(String unDistributeNodes) {
        this.unDistributeNodes = unDistributeNodes;
    }

    public String getName() {
        return name;
    }

    public DriverView setName(String name) {
        this.name = name;
        return this;
    }

    public String getPath() {
        return path;
    }

    public DriverView setPath(String path) {
        this.path = path;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public DriverView setVersion(String version) {
        this.version = version;
        return this;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public DriverView setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
        return this;
    }

    public String getCreateUser() {
        return createUser;
    }

    public DriverView setCreateUser(String createUser) {
        this.createUser = createUser;
        return this;
    }

    /**
     * `createTime` comes from the entity's `getCreateDate` and `unDistributeNodes` from
     * `getUndistributedNodes`, whose spelling differs. A null entity throws
     * `NullPointerException`.
     */
    public DriverView(CdcDriverEntity entity) {
        this.name = entity.getName();
        this.path = entity.getPath();
        this.version = entity.getVersion();
        this.createTime = entity.getCreateDate();
        this.unDistributeNodes = entity.getUndistributedNodes();
        this.id = entity.getId();
        this.createUser = entity.getCreateUser();
    }

    /**
     * Leaves every reference field null and `id` at 0 until the setters are called.
     */
    public DriverView() {
    }
}

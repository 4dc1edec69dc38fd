/*
 * Fields shared by the link, job and environment answers, each mapped to a kebab-case JSON key by
 * its getter and setter. Times are LocalDateTime.
 */
package com.huawei.cdc.service.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

/**
 * Fields shared by the link and job responses: name, description, creator and the entity's
 * create and update times.
 */
public class BaseResponse {

    /**
     * Plain mutable fields; subclasses and converters fill them through the setters.
     */
    private String name;
    private String description;
    private String createUser;
    private LocalDateTime createTime;
    private LocalDateTime updateTime;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty("create-user")
    public String getCreateUser() {
        return createUser;
    }

    @JsonProperty("create-user")
    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /**
     * Getter and setter share "create-time", so the key is the same when read and when written.
     */
    @JsonProperty("create-time")
    public LocalDateTime getCreateTime() {
        return createTime;
    }

    @JsonProperty("create-time")
    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    @JsonProperty("update-time")
    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    @JsonProperty("update-time")
    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}

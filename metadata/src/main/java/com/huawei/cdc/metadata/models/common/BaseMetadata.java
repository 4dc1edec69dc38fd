/*
 * Supplies four audit columns for each entity that extends it: creation date and user, and last
 * update date and user. Through @MappedSuperclass they become columns of each subclass table, and
 * this class has no table of its own. Nothing here fills them, so each stays null until a caller
 * sets it before the save.
 */
package com.huawei.cdc.metadata.models.common;

import java.io.Serializable;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

/**
 * Mapped superclass with the audit columns shared by the metadata tables: when and by whom a row
 * was created and last updated.
 */
@MappedSuperclass
public class BaseMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Without a zone, times written from hosts in different time zones compare correctly only if
     * the callers agree on one zone.
     */
    @Column(name = "CREATE_DATE")
    private LocalDateTime createDate;

    @Column(name = "CREATE_USER")
    private String createUser;

    @Column(name = "UPDATE_DATE")
    private LocalDateTime updateDate;

    @Column(name = "UPDATE_USER")
    private String updateUser;

    public LocalDateTime getCreateDate() {
        return createDate;
    }

    public void setCreateDate(LocalDateTime createDate) {
        this.createDate = createDate;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public LocalDateTime getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(LocalDateTime updateDate) {
        this.updateDate = updateDate;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }
}

package com.huawei.cdc.metadata.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.cdc.common.util.CrypterUtils;
import com.huawei.cdc.metadata.models.common.CommonMetadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Entity for the CDC_CONNECTION table: a link to a data store. Its properties are the link JSON
 * ({"inputs":[{"name":..,"value":..}]}); the sensitive values are stored encrypted.
 */
@Entity
@Table(name = "CDC_CONNECTION")
public class CdcConnection extends CommonMetadata {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", columnDefinition = "serial")
    private Integer id;

    @Column(name = "NAME", nullable = false)
    private String name;

    @Column(name = "TYPE")
    private String type;

    @Column(name = "ENABLE")
    private String enable;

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

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    /**
     * Stores the link JSON with its sensitive values encrypted.
     */
    @Override
    public void setProperties(String properties) {
        super.setProperties(properties == null ? null : new CrypterUtils().encryptConfig(properties));
    }

    /**
     * The link JSON with its sensitive values decrypted, as the jobs use it.
     */
    @JsonIgnore
    @Override
    public String getProperties() {
        String properties = super.getProperties();
        return properties == null ? null : new CrypterUtils().getDecryptedConfig(properties);
    }

    /**
     * The link JSON with its sensitive values masked, as the responses show it.
     */
    public String getEncryptedProperties() {
        String properties = super.getProperties();
        return properties == null ? null : new CrypterUtils().getConfigEncryptedToAsterisk(properties);
    }
}

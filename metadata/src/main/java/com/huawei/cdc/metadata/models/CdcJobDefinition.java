/*
 * Maps a job definition row to a JPA entity whose source and target property strings are kept in
 * encrypted form. The setters store the output of CrypterUtils.encryptConfig, and the plain
 * getters return the asterisk form used for display and JSON. The JsonIgnore getters return the
 * decrypted text for code that needs the real values. The remaining fields come from
 * CommonCdcJobMetadata.
 */
package com.huawei.cdc.metadata.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.cdc.common.util.CrypterUtils;
import com.huawei.cdc.metadata.models.common.CommonCdcJobMetadata;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CDC_JOB_DEFINITION")
public class CdcJobDefinition extends CommonCdcJobMetadata {
    private static final long serialVersionUID = 1L;

    /**
     * The Id annotation sits on a field, so JPA reads and writes these fields directly and skips
     * the encrypting setters and the asterisk getters; each column holds exactly what the setter
     * stored.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID", columnDefinition = "serial")
    private Integer id;

    @Column(name = "SOURCE_PROPERTIES")
    private String sourceProperties;

    @Column(name = "TARGET_CONNECTOR_ID")
    private Integer targetConnectorId;

    @Column(name = "EXECUTION_ENVIRONMENT_ID")
    private Integer executionEnvironmentId;

    @Column(name = "TARGET_PROPERTIES")
    private String targetProperties;

    /**
     * A primitive boolean, so a new definition is not incremental until setIncremental(true) is
     * called.
     */
    @Column(name = "IS_INCREMENTAL")
    private boolean isIncremental;

    public boolean isIncremental() {
        return isIncremental;
    }

    public void setIncremental(boolean incremental) {
        isIncremental = incremental;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setSourceProperties(String sourceProperties) {
        // A new CrypterUtils is built on every call, here and in each getter below.
        CrypterUtils crypterUtils = new CrypterUtils();
        this.sourceProperties = crypterUtils.encryptConfig(sourceProperties);
    }

    public String getSourceProperties() {
        CrypterUtils crypterUtils = new CrypterUtils();
        // Passing this asterisk form back into setSourceProperties would encrypt the asterisk text
        // in place of the real value.
        return crypterUtils.getConfigEncryptedToAsterisk(sourceProperties);
    }

    /**
     * JsonIgnore keeps the decrypted text out of Jackson output, while the asterisk getter above
     * is still serialized.
     */
    @JsonIgnore
    public String getDecryptedSourceProperties() {
        CrypterUtils crypterUtils = new CrypterUtils();
        return crypterUtils.getDecryptedConfig(sourceProperties);
    }

    public void setTargetConnectorId(Integer targetConnectorId) {
        this.targetConnectorId = targetConnectorId;
    }

    public Integer getTargetConnectorId() {
        return targetConnectorId;
    }

    public Integer getExecutionEnvironmentId() {
        return executionEnvironmentId;
    }

    public void setExecutionEnvironmentId(Integer executionEnvironmentId) {
        this.executionEnvironmentId = executionEnvironmentId;
    }

    public void setTargetProperties(String targetProperties) {
        CrypterUtils crypterUtils = new CrypterUtils();
        this.targetProperties = crypterUtils.encryptConfig(targetProperties);
    }

    public String getTargetProperties() {
        CrypterUtils crypterUtils = new CrypterUtils();
        return crypterUtils.getConfigEncryptedToAsterisk(targetProperties);
    }

    @JsonIgnore
    public String getDecryptedTargetProperties() {
        CrypterUtils crypterUtils = new CrypterUtils();
        return crypterUtils.getDecryptedConfig(targetProperties);
    }

    @Override
    public String toString() {
        // Uses the asterisk getters, so the decrypted source and target properties do not appear
        // in this string.
        return "CdcJobDefinition{" +
                "createDate=" + getCreateDate() + '\'' +
                "createUser=" + getCreateUser() + '\'' +
                "DESCRIPTION=" + getDescription() + '\'' +
                "ID=" + id + '\'' +
                "isIncremental=" + isIncremental() + '\'' +
                "jobType=" + getJobType() + '\'' +
                "NAME=" + getName() + '\'' +
                "PROPERTIES=" + getProperties() + '\'' +
                "sourceConnectorId=" + getSourceConnectorId() + '\'' +
                "sourceProperties=" + getSourceProperties() + '\'' +
                "targetConnectorId=" + targetConnectorId + '\'' +
                "targetProperties=" + getTargetProperties() + '\'' +
                "updateDate=" + getUpdateDate() + '\'' +
                "updateUser=" + getUpdateUser() + '\'' +
                '}';
    }
}

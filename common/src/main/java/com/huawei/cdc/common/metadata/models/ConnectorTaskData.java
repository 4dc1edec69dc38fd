/*
 * Holds one connector task record that travels as JSON, with every value kept as a plain string.
 * Jackson reads and writes the annotated fields, and getJSONString builds the same non-null fields
 * into a JSON object by hand. A field left null is left out of either output rather than written
 * as null. No value is checked or converted on the way in, so whatever the caller or the incoming
 * JSON supplies is stored as is.
 */
package com.huawei.cdc.common.metadata.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;

/**
 * Unknown incoming properties are ignored instead of failing deserialization. Jackson output drops
 * null fields, the same rule getJSONString applies by hand.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Produces("application/json")
@Consumes("application/json")
public class ConnectorTaskData implements RestData, Serializable {

    /**
     * Keep this value while the field layout stays compatible; changing it makes previously
     * serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each JSON name here matches its field name, and getJSONString repeats these keys as string
     * literals, so renaming a key means changing the annotation, the setter annotation and the
     * literal together.
     */
    @JsonProperty("id")
    private String id;
    @JsonProperty("connectorName")
    private String connectorName;
    @JsonProperty("failedRecordIdentifier")
    private String failedRecordIdentifier;
    @JsonProperty("taskStatus")
    private String taskStatus;
    /**
     * serverName, method and path have no JSON name. They are exposed only through the RestData
     * getters and are left out of both getJSONString and Jackson output.
     */
    private String serverName;
    @JsonProperty("taskId")
    private String taskId;
    @JsonProperty("createDate")
    private String createDate;
    @JsonProperty("createdUser")
    private String createdUser;
    private String method;
    private String path;

    /**
     * Although it holds JSON text, this field is stored and emitted as an ordinary string value;
     * getJSONString passes it to getKeyValue like every other field.
     */
    @JsonProperty("identifierJson")
    private String identifierJson;
    @JsonProperty("updateDate")
    private String updateDate;
    @JsonProperty("updatedUser")
    private String updatedUser;
    @JsonProperty("type")
    private String type;

    @JsonProperty("lastProcessedRecordIdentifier")
    private String lastProcessedRecordIdentifier;


    @Override
    @JsonIgnore
    public String getJSONString() {
        // Keys come out in the order of the checks below, not in field declaration order, so
        // identifierJson follows id and taskStatus comes last.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Each present field adds its pair followed by a comma, so the buffer always ends in a
        // comma once any pair is written.
        if (id != null) {
            sb.append(getKeyValue("id", id)).append(",");
        }
        if (identifierJson != null) {
            sb.append(getKeyValue("identifierJson", identifierJson)).append(",");
        }
        if (connectorName != null) {
            sb.append(getKeyValue("connectorName", connectorName)).append(",");
        }
        if (taskId != null) {
            sb.append(getKeyValue("taskId", taskId)).append(",");
        }
        if (createDate != null) {
            sb.append(getKeyValue("createDate", createDate)).append(",");
        }
        if (createdUser != null) {
            sb.append(getKeyValue("createdUser", createdUser)).append(",");
        }
        if (updatedUser != null) {
            sb.append(getKeyValue("updatedUser", updatedUser)).append(",");
        }
        if (updateDate != null) {
            sb.append(getKeyValue("updateDate", updateDate)).append(",");
        }
        if (type != null) {
            sb.append(getKeyValue("type", type)).append(",");
        }
        if (lastProcessedRecordIdentifier != null) {
            sb.append(getKeyValue("lastProcessedRecordIdentifier", lastProcessedRecordIdentifier)).append(",");
        }
        if (failedRecordIdentifier != null) {
            sb.append(getKeyValue("failedRecordIdentifier", failedRecordIdentifier)).append(",");
        }
        if (taskStatus != null) {
            sb.append(getKeyValue("taskStatus", taskStatus)).append(",");
        }

        // remove comma
        if (sb.length() > 1) {
            // A length above 1 means at least one pair follows the opening brace, so the last
            // character is a trailing comma. For example, with only id set, the buffer holds the
            // brace, the id pair and a comma, and the comma is cut. With every field null, the
            // buffer is just the brace, nothing is cut, and the result is an empty object.
            sb.setLength(sb.length() - 1);
        }
        return sb.append("}").toString();
    }


    /**
     * Ignored by Jackson so the routing value never appears in the serialized task.
     */
    @Override
    @JsonIgnore
    public String getServerName() {
        return serverName;
    }
    
    @Override
    @JsonIgnore
    public String getMethod() {
    // Returns null until setMethod is called, since nothing else assigns this field.
    return method;
    }

    @Override
    @JsonIgnore
    public String getPath() {
        return path;
    }
    
    /**
     * Ignoring the setter too keeps a "serverName" key in incoming JSON from being bound.
     */
    @JsonIgnore
    public void setServerName(final String serverName) {
    this.serverName = serverName;
    }
    
    @JsonIgnore
    public void setMethod(final String method) {
    // As with setServerName, ignoring this setter stops a "method" key in incoming JSON from being
    // bound.
    this.method = method;
    }

    /**
     * These getters carry no annotation; Jackson still writes the properties under the names on
     * the fields, and the class-level NON_NULL rule drops any that are null.
     */
    public String getId() { return id; }

    public String getConnectorName() { return connectorName; }

    public String getFailedRecordIdentifier() { return failedRecordIdentifier; }

    public String getTaskStatus() { return taskStatus; }

    public String getTaskId() { return taskId; }

    public String getCreateDate() { return createDate; }

    public String getCreatedUser() { return createdUser; }

    public String getIdentifierJson() { return identifierJson; }

    public String getUpdateDate() { return updateDate; }

    public String getUpdatedUser() { return updatedUser; }

    public String getType() { return type; }

    public String getLastProcessedRecordIdentifier() { return lastProcessedRecordIdentifier; }

    /**
     * The setters carry the same names as the fields, so Jackson binds incoming keys through them
     * and the two never disagree.
     */
    @JsonProperty("id")
    public void setId(String id) { this.id = id; }

    @JsonProperty("connectorName")
    public void setConnectorName(String connectorName) { this.connectorName = connectorName; }

    @JsonProperty("failedRecordIdentifier")
    public void setFailedRecordIdentifier(String failedRecordIdentifier) { this.failedRecordIdentifier = failedRecordIdentifier; }

    @JsonProperty("taskStatus")
    public void setTaskStatus(String taskStatus) { this.taskStatus = taskStatus; }

    @JsonProperty("taskId")
    public void setTaskId(String taskId) { this.taskId = taskId; }

    @JsonProperty("createDate")
    public void setCreateDate(String createDate) { this.createDate = createDate; }

    @JsonProperty("createdUser")
    public void setCreatedUser(String createdUser) { this.createdUser = createdUser; }

    /**
     * This setter has no annotation, but because getPath is ignored, Jackson treats the whole path
     * property as ignored, so an incoming "path" key is skipped like any unknown key.
     */
    public void setPath(String path) { this.path = path; }

    @JsonProperty("identifierJson")
    public void setIdentifierJson(String identifierJson) { this.identifierJson = identifierJson; }

    @JsonProperty("updateDate")
    public void setUpdateDate(String updateDate) { this.updateDate = updateDate; }

    @JsonProperty("updatedUser")
    public void setUpdatedUser(String updatedUser) { this.updatedUser = updatedUser; }

    @JsonProperty("type")
    public void setType(String type) { this.type = type; }

    /**
     * This value appears in getJSONString output just before failedRecordIdentifier and
     * taskStatus, whenever it is non-null.
     */
    @JsonProperty("lastProcessedRecordIdentifier")
    public void setLastProcessedRecordIdentifier(String lastProcessedRecordIdentifier) { this.lastProcessedRecordIdentifier = lastProcessedRecordIdentifier; }
}

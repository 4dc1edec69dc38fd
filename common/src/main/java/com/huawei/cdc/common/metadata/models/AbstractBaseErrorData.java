package com.huawei.cdc.common.metadata.models;

/**
 * REST data of an error: its message and severity.
 */
public abstract class AbstractBaseErrorData extends AbstractRestData {

    private String message;
    private String severity;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }
}

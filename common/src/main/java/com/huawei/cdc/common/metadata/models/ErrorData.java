/*
 * Serializes an error record into a flat JSON-style object string, combining its own id, stack,
 * source and status with the message and severity read through inherited getters. Values are
 * filled in through setters and are only read when getJSONString builds the text.
 */
package com.huawei.cdc.common.metadata.models;

public class ErrorData extends AbstractBaseErrorData {

    private String id;
    private String stack;
    private String status;
    private String source;

    public void setSource(String source){
        this.source=source;
    }

    public void setStatus(String status){
        this.status=status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setStack(String stack){
        this.stack=stack;
    }

    @Override
    public String getJSONString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Each present value is written as a key-value pair followed by a comma, while null values
        // are left out entirely, so the set of keys differs from record to record.
        if (id != null)
            sb.append(getKeyValue("job-log-id", id)).append(",");

        // Message and severity are not fields of this class; they come from the superclass
        // getters.
        String message = getMessage();
        if (message != null)
            sb.append(getKeyValue("message", message)).append(",");

        String severity = getSeverity();
        if (severity != null)
            sb.append(getKeyValue("severity", severity)).append(",");

        if (stack != null)
            sb.append(getKeyValue("stack", stack)).append(",");

        if (source != null)
            sb.append(getKeyValue("source", source)).append(",");

        // Status is the last candidate pair, so the trailing comma it or an earlier pair leaves is
        // the one cut off before the closing brace.
        if (status != null)
            sb.append(getKeyValue("status", status)).append(",");

        // remove comma
        return sb.substring(0, sb.length() -1) + "}";
    }
}

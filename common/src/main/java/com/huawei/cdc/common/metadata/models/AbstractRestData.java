package com.huawei.cdc.common.metadata.models;

/**
 * Routing values of a REST call and the connection fields shared by the heartbeat data.
 */
public abstract class AbstractRestData implements RestData {

    protected String sourceDatastore;
    protected String sourceSchema;
    protected String sourceConnectionId;
    protected String targetConnectionId;
    private String serverName;
    private String method;
    private String path;

    @Override
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSourceConnectionId(String sourceConnectionId) {
        this.sourceConnectionId = sourceConnectionId;
    }

    public void setTargetConnectionId(String targetConnectionId) {
        this.targetConnectionId = targetConnectionId;
    }
}

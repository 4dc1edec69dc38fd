package com.huawei.cdl.app.launcher;

/**
 * Stand-in for the vendor launcher's handle of a Spark application on YARN (YARN is not run
 * here): the id and state of an application that YarnClientUtil keeps in this process.
 */
public class ApplicationHandler {

    /**
     * Application states, named as those of Spark's SparkAppHandle.State.
     */
    public enum State {
        UNKNOWN,
        CONNECTED,
        SUBMITTED,
        RUNNING,
        FINISHED,
        FAILED,
        KILLED,
        LOST;

        public boolean isFinal() {
            return this == FINISHED || this == FAILED || this == KILLED || this == LOST;
        }
    }

    private final String appId;

    private volatile State state;

    public ApplicationHandler(String appId, State state) {
        this.appId = appId;
        this.state = state;
    }

    public String getAppId() {
        return appId;
    }

    public State getStatus() {
        return state;
    }

    public void setStatus(State state) {
        this.state = state;
    }
}

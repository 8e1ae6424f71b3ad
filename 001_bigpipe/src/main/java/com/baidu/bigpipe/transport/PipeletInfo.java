/*
 * A plain holder with no checks: each setter stores its value as given, so null or empty strings
 * pass through, and each getter returns what was last set. Nothing ties the fields together;
 * setting queue does not clear the pipe or pipelet values, so both may be present at once.
 */
package com.baidu.bigpipe.transport;

/**
 * What a session connects to, and as whom, copied from the conf at init.
 */
public class PipeletInfo {
    private String pipe;
    private String cluster;
    /**
     * Stays 0 until setPipeletId runs, since that is the default for an int field.
     */
    private int pipeletId;
    private String pipeletName;
    private String queue;
    private String userName;
    private String pwd;

    public String getPipe() {
        return pipe;
    }

    public void setPipe(String pipe) {
        this.pipe = pipe;
    }

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public int getPipeletId() {
        return pipeletId;
    }

    public void setPipeletId(int pipeletId) {
        this.pipeletId = pipeletId;
    }

    public String getPipeletName() {
        return pipeletName;
    }

    public void setPipeletName(String pipeletName) {
        this.pipeletName = pipeletName;
    }

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}

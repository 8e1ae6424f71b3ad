package com.baidu.bigpipe.transport.conf;

import com.baidu.bigpipe.protocol.FixedStringSessionIdProvider;
import com.baidu.bigpipe.protocol.SessionIdProvider;

import java.util.UUID;

/**
 * What a client or subscriber connects to: the ZooKeeper meta (metaString, cluster), the pipe and
 * pipelet or the queue, and the user. The socket values come from SocketConf.
 */
public class BigPipeConf extends SocketConf implements Cloneable {

    private String pipe;
    private String cluster;
    private int pipeletId;
    private String pipeletName;
    private String userName;
    private String pwd = "";
    private String queue;
    private String token4Queue;
    private int windowSize = 10;
    /**
     * The ZooKeeper connect string, e.g. "127.0.0.1:2181".
     */
    private String metaString;
    /**
     * Where a subscriber without a stored position starts: -2 the oldest message, -1 only the
     * messages that arrive later, any other value that message id.
     */
    private long defStartPoint = -1;
    private SessionIdProvider sessionProvider = new FixedStringSessionIdProvider(UUID.randomUUID()
            .toString());

    /**
     * A shallow copy, so the copy shares the session provider.
     */
    @Override
    public BigPipeConf clone() {
        try {
            return (BigPipeConf) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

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

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getToken4Queue() {
        return token4Queue;
    }

    public void setToken4Queue(String token4Queue) {
        this.token4Queue = token4Queue;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public String getMetaString() {
        return metaString;
    }

    public void setMetaString(String metaString) {
        this.metaString = metaString;
    }

    public long getDefStartPoint() {
        return defStartPoint;
    }

    public void setDefStartPoint(long defStartPoint) {
        this.defStartPoint = defStartPoint;
    }

    public SessionIdProvider getSessionProvider() {
        return sessionProvider;
    }

    public void setSessionProvider(SessionIdProvider sessionProvider) {
        this.sessionProvider = sessionProvider;
    }
}

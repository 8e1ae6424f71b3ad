/*
 * Holds per-session connection state in package-private fields, so only code in this package can
 * assign them. Outside code gets getters only, plus a setter for sessionMessageId.
 */
package com.baidu.bigpipe.transport;

import com.baidu.bigpipe.protocol.SessionIdProvider;
import com.baidu.bigpipe.protocol.meta.NameService;

/**
 * Runtime state of one session: where it is connected and how far its session has sent.
 */
public class PipeRuntime {
    NameService ns;
    int reConnectMaxTimes;
    /**
     * A volatile field makes a write from one thread visible to reads on any other; ns and
     * reConnectMaxTimes lack this.
     */
    volatile SessionIdProvider sessionIdProvider;
    volatile boolean refreshSessionId;
    volatile String topicName;
    volatile String queueName;
    /**
     * volatile also makes reads and writes of this long atomic.
     */
    volatile long sessionMessageId;

    public NameService getNs() {
        return ns;
    }

    public SessionIdProvider getSessionIdProvider() {
        return sessionIdProvider;
    }

    public String getTopicName() {
        return topicName;
    }

    public String getQueueName() {
        return queueName;
    }

    public long getSessionMessageId() {
        return sessionMessageId;
    }

    public void setSessionMessageId(long sessionMessageId) {
        this.sessionMessageId = sessionMessageId;
    }
}

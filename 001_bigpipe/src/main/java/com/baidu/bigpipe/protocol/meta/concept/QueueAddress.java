package com.baidu.bigpipe.protocol.meta.concept;

/**
 * The registered address of a queue server.
 */
public class QueueAddress extends InetAddress {
    private String queueName;

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
}

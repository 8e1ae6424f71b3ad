package com.baidu.bigpipe.transport.pub.context;

import java.nio.ByteBuffer;

/**
 * One frame to write: its bytes, its log id and the session message id it carries.
 */
public class WriteTask {
    private ByteBuffer buf;
    private String logId;
    private long sessionMessageId;
    /**
     * How many times this frame was sent before; 0 for a new one.
     */
    private int count;
    private boolean reConnectAndNoSend;

    public ByteBuffer getBuf() {
        return buf;
    }

    public void setBuf(ByteBuffer buf) {
        this.buf = buf;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public long getSessionMessageId() {
        return sessionMessageId;
    }

    public void setSessionMessageId(long sessionMessageId) {
        this.sessionMessageId = sessionMessageId;
    }

    public int getCount() {
        return count;
    }

    public boolean isReConnectAndNoSend() {
        return reConnectAndNoSend;
    }

    public void setReConnectAndNoSend(boolean reConnectAndNoSend) {
        this.reConnectAndNoSend = reConnectAndNoSend;
    }
}

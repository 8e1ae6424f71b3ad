package com.baidu.bigpipe.transport.pub;

/**
 * One message to publish. A packed message's body is a whole pack and is sent as it is; any other
 * body is framed with its lengths. The strategy completes the future once the message is acked.
 */
public class Message {
    private byte[] body;
    private String logId;
    public boolean packedMessage;
    public InternalFutrue future;

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }
}

package com.baidu.bigpipe.protocol;

/**
 * A message delivered by the queue server. Gson maps these field names directly to McPack keys,
 * the same keys that QueueAck sends back.
 */
public class QueueMessage extends McpackCommand {
    private String pipe_name;
    private int    pipelet_id;
    private long   pipelet_msg_id;
    private int    seq_id;
    private byte[] msg_body;

    public String getPipe_name() {
        return pipe_name;
    }

    public void setPipe_name(String pipe_name) {
        this.pipe_name = pipe_name;
    }

    public int getPipelet_id() {
        return pipelet_id;
    }

    public void setPipelet_id(int pipelet_id) {
        this.pipelet_id = pipelet_id;
    }

    public long getPipelet_msg_id() {
        return pipelet_msg_id;
    }

    public void setPipelet_msg_id(long pipelet_msg_id) {
        this.pipelet_msg_id = pipelet_msg_id;
    }

    public int getSeq_id() {
        return seq_id;
    }

    public void setSeq_id(int seq_id) {
        this.seq_id = seq_id;
    }

    public byte[] getMsg_body() {
        return msg_body;
    }

    public void setMsg_body(byte[] msg_body) {
        this.msg_body = msg_body;
    }
}

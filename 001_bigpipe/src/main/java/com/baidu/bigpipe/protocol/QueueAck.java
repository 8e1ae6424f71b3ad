/*
 * Acknowledgement command whose fields McpackCommand encodes through Gson. Each field name,
 * snake_case included, is the key on the wire, so renaming a field changes the encoded message.
 */
package com.baidu.bigpipe.protocol;

public class QueueAck extends McpackCommand {
    private int           cmd_no;
    private String        queue_name;
    private String        pipe_name;
    private int           pipelet_id;
    /**
     * The only long field here, so message ids keep their 64-bit range while the other numbers are
     * int.
     */
    private long           pipelet_msg_id;
    private int           seq_id;

    public int getCmd_no() {
        return cmd_no;
    }

    public void setCmd_no(int cmd_no) {
        this.cmd_no = cmd_no;
    }

    public String getQueue_name() {
        return queue_name;
    }

    public void setQueue_name(String queue_name) {
        this.queue_name = queue_name;
    }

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

}

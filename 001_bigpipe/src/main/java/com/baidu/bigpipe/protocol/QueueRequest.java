/*
 * Request command encoded by McpackCommand through Gson, with field names used as Mcpack keys
 * exactly as written. Unset string fields are left out, because Gson skips nulls by default.
 */
package com.baidu.bigpipe.protocol;

public class QueueRequest extends McpackCommand {
    private int           cmd_no;
    private String        queue_name;
    private String        token;
    /**
     * Carried as-is, with no range check here.
     */
    private int           window_size;
    private String        api_version;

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

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getWindow_size() {
        return window_size;
    }

    public void setWindow_size(int window_size) {
        this.window_size = window_size;
    }

    public String getApi_version() {
        return api_version;
    }

    public void setApi_version(String api_version) {
        this.api_version = api_version;
    }
}

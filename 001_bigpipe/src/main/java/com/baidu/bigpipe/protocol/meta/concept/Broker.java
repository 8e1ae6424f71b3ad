package com.baidu.bigpipe.protocol.meta.concept;

/**
 * A broker of a group: its role (master or slave) and where it listens.
 */
public final class Broker {
    private int role;
    private String ip;
    private int port;

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}

package com.baidu.bigpipe.protocol;

import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol;

/**
 * A parsed frame body: the command and the bytes that follow it, if any.
 */
public class BigpipePacket {
    private BigpipePBProtocol.BigpipeCommand command;
    private byte[] payload;

    public BigpipePBProtocol.BigpipeCommand getCommand() {
        return command;
    }

    public void setCommand(BigpipePBProtocol.BigpipeCommand command) {
        this.command = command;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}

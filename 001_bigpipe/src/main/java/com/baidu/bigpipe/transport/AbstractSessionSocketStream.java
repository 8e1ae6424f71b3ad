/*
 * Performs the client side of the session handshake over a blocking socket. The public
 * connectSession fetches the socket, transport strategy, receiver and role from subclass hooks and
 * hands them to the private overload. Queue connections skip the exchange. Topic connections send
 * a BMQ_CONNECT command framed by the strategy, block for the reply, decode it with parseCommand
 * and move the shared PipeRuntime message id forward. afterCreateSession runs last on both paths,
 * so subclasses can assume the handshake has either succeeded or been skipped.
 */
package com.baidu.bigpipe.transport;

import com.baidu.bigpipe.protocol.BigpipePacket;
import com.baidu.bigpipe.protocol.meta.exp.InvalidParameter;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 默认支持session的输入输出流。</br>
 * 可以指定自定义接收、传输策略这两个接口。
 */
public abstract class AbstractSessionSocketStream implements
    SessionSocketStream {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(AbstractSessionSocketStream.class);

    public static final int BIGPIPE_ROLE_PUB = 4;

    public static final int BIGPIPE_ROLE_SUB = 5;

    @Override
    public void connectSession(PipeRuntime pipeRuntime, PipeletInfo pipeletInfo) throws IOException {
        // Arguments are evaluated left to right, so buildSocketIfNotExist runs before the
        // strategy, receiver and role hooks are called.
        this.connectSession(pipeRuntime, pipeletInfo, buildSocketIfNotExist(), getTransStrategy(),
                getReceiver(), getRole());
    }

    /**
     * 构建用于连接的socket
     */
    protected abstract Socket buildSocketIfNotExist();

    /**
     * 获取当前连接使用的通信策略
     */
    protected abstract TransportStrategy getTransStrategy();

    /**
     * 获取当前连接使用的接收器
     */
    protected abstract Receiver getReceiver();

    /**
     * 获取连接角色，发布或订阅
     */
    protected abstract int getRole();

    /**
     * 钩子方法 session创建完成后需要额外要做的动作。
     */
    protected abstract void afterCreateSession() throws IOException;

    private void connectSession(PipeRuntime pipeRuntime, PipeletInfo pipeletInfo, Socket socket,
            TransportStrategy transStrategy, Receiver reciever, int role) throws IOException {

        // 如果是队列连接，跳过以下连接协议流程
        if (!StringUtils.isEmpty(pipeRuntime.getQueueName())) {
            afterCreateSession();
            return;
        }

        // 发送连接命令
        BigpipePBProtocol.BigpipeCommand.Builder cmd = BigpipePBProtocol.BigpipeCommand
                .newBuilder();

        cmd.setType(BigpipePBProtocol.BigpipeCommand.CommandType.BMQ_CONNECT);
        BigpipePBProtocol.ConnectCommand.Builder connCmd = cmd.getConnectBuilder();
        connCmd.setRole(role);

        // Read before the call that may refresh the id, so a failed handshake can report the
        // earlier id next to the one actually sent.
        final String oldSession = pipeRuntime.sessionIdProvider.getSessionId(false);

        connCmd.setSessionId(pipeRuntime.sessionIdProvider.getSessionId(pipeRuntime.refreshSessionId));

        // This check comes after both session id calls, so the provider has already been asked for
        // an id even when the user name is missing.
        if (pipeletInfo.getUserName() == null || pipeletInfo.getUserName().equals("")) {
            throw new InvalidParameter("username can not empty!");
        }

        // topicName was set by the connect loop from the looked-up TopicAddress just before this
        // call; for queues it is null, but queue connections returned above.
        connCmd.setTopicName(pipeRuntime.topicName);
        BigpipePBProtocol.AclCommand.Builder aclCmd = connCmd.getAuthorityBuilder();
        aclCmd.setUsername(pipeletInfo.getUserName());
        aclCmd.setPassword(pipeletInfo.getPwd());

        BigpipePBProtocol.BigpipeCommand command = cmd.build();

        ByteBuffer buf = transStrategy.buildSimpleCommand(command.toByteArray());

        // The strategy returns a flipped buffer, so position is 0 and limit is the full frame
        // length; writing up to limit sends the header and body together.
        socket.getOutputStream().write(buf.array(), 0, buf.limit());

        // 阻塞读，直到返回一个完整包
        ByteBuffer read = reciever.blockRecieve(socket);

        // 未读到返回包，视为连接失败
        if (read == null) {
            throw new RuntimeException("connect session failed");
        }

        final BigpipePacket connected = parseCommand(read);

        // Any reply type other than BMQ_CONNECTED fails the handshake; the message carries the
        // server error plus the earlier and sent session ids.
        if (connected.getCommand().getType() != BigpipePBProtocol.BigpipeCommand.CommandType.BMQ_CONNECTED) {
            throw new RuntimeException(connected.getCommand().getError().toString()
                    + ",[old:cur]--" + oldSession + ":" + connCmd.getSessionId());
        }

        // 设置本地Session的起始位置
        long serverMessageId = connected.getCommand().getConnected().getSessionMessageId();
        LOGGER.warn("server session messageid {},local messageid {}",
            serverMessageId, pipeRuntime.sessionMessageId);

        // The local message id only moves forward: with local 120 and server 100 it stays 120, and
        // with server 150 it becomes 150.
        if (serverMessageId > pipeRuntime.sessionMessageId) {
            pipeRuntime.sessionMessageId = serverMessageId;
        }

        afterCreateSession();
    }

    /**
     * command解包请在此。
     *
     * @param read
     * @return
     * @throws InvalidProtocolBufferException
     */
    public static BigpipePacket parseCommand(ByteBuffer read) throws InvalidProtocolBufferException {
        // Expects the buffer to start at a little-endian 4-byte length, followed by that many
        // protobuf command bytes; any bytes after them are the payload. Example: length 10, then
        // 10 command bytes, then 5 more bytes gives a 5-byte payload.
        read.order(ByteOrder.LITTLE_ENDIAN);
        final int length = read.getInt();
        byte[] ackBuf = new byte[length];
        read.get(ackBuf);
        BigpipePBProtocol.BigpipeCommand ack = BigpipePBProtocol.BigpipeCommand.parseFrom(ackBuf);

        BigpipePacket pack = new BigpipePacket();
        pack.setCommand(ack);

        // With nothing left after the command, no payload is set on the packet.
        if (read.remaining() > 0) {
            byte[] payload = new byte[read.remaining()];
            read.get(payload);
            pack.setPayload(payload);
        }
        return pack;
    }

}

/*
 * Drives one non-blocking publish connection. The parent's selector loop pulls packed messages
 * from the publish strategy through startNewTask, pushes them out with write, and collects replies
 * with read, which hands each complete reply back to the strategy as an acknowledgement.
 * Per-connection progress lives in an AttachHolder on the selection key: the pending WriteTask and
 * the partially filled ReadContext. openStream connects in blocking mode for the session
 * handshake, then switches the channel to non-blocking and registers it for reads. On I/O errors,
 * EOF or send timeouts the socket is closed, the strategy fails its in-flight tasks, and
 * sessionRuntime flags steer the loop.
 */
package com.baidu.bigpipe.transport.pub;

import com.baidu.bigpipe.protocol.meta.concept.InetAddress;
import com.baidu.bigpipe.transport.AbstractSessionSocketStream;
import com.baidu.bigpipe.transport.PipeRuntime;
import com.baidu.bigpipe.transport.PipeletInfo;
import com.baidu.bigpipe.transport.Receiver;
import com.baidu.bigpipe.transport.SessionSocketStream;
import com.baidu.bigpipe.transport.TransportStrategy;
import com.baidu.bigpipe.transport.conf.SocketConf;
import com.baidu.bigpipe.transport.pub.context.ReadContext;
import com.baidu.bigpipe.transport.pub.context.ReadState;
import com.baidu.bigpipe.transport.pub.context.WriteState;
import com.baidu.bigpipe.transport.pub.context.WriteTask;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异步的Publisher.
 */
public class AsynchronousPublisherImpl extends AbstractNioPublisher implements
        AsynchronousPublisher {
    // 日志
    private static final Logger LOGGER = 
                LoggerFactory.getLogger(AsynchronousPublisherImpl.class);

    /**
     * Unlike handleFastFailed(true), this path also sets needOpenTcp afterwards, so the loop
     * reconnects before sending again; hasError is raised only while the connection is closed and
     * running tasks are failed.
     */
    @Override
    protected void handleSelectorException(SelectionKey key) {
        sessionRuntime.hasError = true;
        super.safeCloseTcpConnect();
        pubStrategy.fastFailed(pipeRuntime.getSessionIdProvider());
        sessionRuntime.needOpenTcp = true;
        sessionRuntime.hasError = false;
    }

    @Override
    protected WriteState write(SelectionKey k) {
        AttachHolder holder = (AttachHolder) k.attachment();
        if (holder == null || holder.writeTask == null) {
            return WriteState.NoTask;
        }
        SocketChannel chnl = (SocketChannel) k.channel();
        try {
            // A non-blocking write may send only part of the buffer; the buffer position records
            // progress, so the next call resumes there. For a 1000-byte buffer with 600 bytes
            // accepted, remaining is 400 and Writing is returned.
            chnl.write(holder.writeTask.getBuf());
            if (holder.writeTask.isReConnectAndNoSend()) {
                // The reconnect mark set in configTask is dropped once bytes of the task have gone
                // out.
                holder.writeTask.setReConnectAndNoSend(false);
            }
            if (holder.writeTask.getBuf().remaining() == 0) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(
                            "write finish for logid {},session id is {} ",
                            holder.writeTask.getLogId(),
                            holder.writeTask.getSessionMessageId());
                }
                // Dropping the finished task lets the loop start the next one; the reply is
                // matched later by receipt id, not through this holder.
                holder.writeTask = null;
                return WriteState.Finish;
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("writing for logid {},session id is {} ",
                            holder.writeTask.getLogId(),
                            holder.writeTask.getSessionMessageId());
                }
                return WriteState.Writing;
            }

        } catch (IOException e) {
            LOGGER.info("write", e);
            handleSelectorException(k);
            return WriteState.Error;
        }
    }

    @Override
    protected ReadState read(SelectionKey k) {
        AttachHolder holder = (AttachHolder) k.attachment();
        SocketChannel chnl = (SocketChannel) k.channel();
        // The ReadContext is kept across calls until a reply completes or fails, so a reply that
        // arrives in several chunks accumulates in one buffer.
        if (holder.rc == null) {
            holder.rc = new ReadContext();
        }
        try {
            reciever.recieve(chnl, holder.rc);
            if (holder.rc.isEOF()) {
                LOGGER.info("recieve data with eof!!!");
                // EOF means the server closed the connection: running tasks are failed and both
                // holder fields reset, so nothing stale survives into a new connection.
                handleFastFailed(true);
                holder.rc = null;
                holder.writeTask = null;
                return ReadState.ReadEOF;
            } else if (holder.rc.isComplete()) {
                // Flipping turns the filled buffer into readable data starting at position 0 for
                // finishPub.
                holder.rc.getBuf().flip();
                pubStrategy.finishPub(holder.rc.getBuf(),
                        pipeRuntime.getSessionIdProvider());
                holder.rc = null;
                return ReadState.Finish;
            }
        } catch (IOException e) {
            LOGGER.info("read", e);
            handleFastFailed(true);
            holder.rc = null;
            holder.writeTask = null;
            return ReadState.Error;
        }
        // 写完成后writeTask已被置空
        if (LOGGER.isDebugEnabled() && holder.writeTask != null) {
            LOGGER.debug("reading for logid {},session id is {} ",
                    holder.writeTask.getLogId(),
                    holder.writeTask.getSessionMessageId());
        }
        return ReadState.Reading;
    }

    @Override
    protected WriteTask startNewTask() {
        // The candidate id is the runtime's current id plus one, e.g. 41 becomes 42; it is stored
        // back only when the returned task reports a count of zero (logged as new), otherwise the
        // runtime id stays as it was and the task is logged as a repeat.
        long msgId = pipeRuntime.getSessionMessageId();
        msgId++;
        WriteTask task = pubStrategy.getNextTask(idGen, msgId,
                pipeRuntime.getSessionIdProvider().getSessionId(false),
                pipeRuntime.getTopicName());
        if (task != null) {
            if (task.getCount() == 0) {
                pipeRuntime.setSessionMessageId(msgId);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("new task messageid {}",
                            task.getSessionMessageId());
                }
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("repeat task messageid {}",
                        task.getSessionMessageId());
            }
            return task;
        }
        return null;
    }

    @Override
    protected void ensureTcp() {
        buildConnect(false, socketConf);
    }

    @Override
    protected void configTask(WriteTask task, boolean isNeedTcp) {
        // 重新建立连接后，需要查找一下session id
        if (!isNeedTcp && pubStrategy.getCurrentTaskCount() == 1) {
            // Set only when no new TCP connection was needed and exactly one task is running;
            // write clears it after the first bytes are sent.
            task.setReConnectAndNoSend(true);
        }

    }

    @Override
    protected void handleFastFailed(boolean needBlocking) {
        // With needBlocking false the hasError flag is left alone; in neither case is needOpenTcp
        // set here.
        if (needBlocking) {
            sessionRuntime.hasError = true;
        }
        super.safeCloseTcpConnect();
        pubStrategy.fastFailed(pipeRuntime.getSessionIdProvider());
        if (needBlocking) {
            sessionRuntime.hasError = false;
        }
    }

    @Override
    protected void handleTimeout() {
        // True when any queued or running task has passed the I/O timeout; only then is the socket
        // dropped and a reconnect requested.
        if (pubStrategy
                .handlePubTimeout(pipeRuntime.getSessionIdProvider())) {
            LOGGER.info("send time out, and close socket....");
            safeCloseTcpConnect();
            sessionRuntime.needOpenTcp = true;
        }
    }

    @Override
    protected SessionSocketStream openStream(InetAddress addr, SocketConf conf)
            throws IOException {
        tcpConnect = SocketChannel.open();

        LOGGER.warn("stripe address--[{}:{}]",
                addr.getAddress().getHostName(), addr.getAddress().getPort());

        // Blocking mode with a connect timeout and a read timeout lets the session handshake use
        // plain blocking socket I/O; the read timeout has no effect once the channel becomes
        // non-blocking.
        tcpConnect.configureBlocking(true);
        tcpConnect.socket().connect(addr.getAddress(), conf.getConectTimeout());
        tcpConnect.socket().setSoTimeout(conf.getIoTimeout());
        return new AbstractSessionSocketStream() {
            @Override
            public void connectSession(PipeRuntime pipeRuntime,
                    PipeletInfo pipeletInfo) throws IOException {
                super.connectSession(pipeRuntime, pipeletInfo);
                // A channel must be non-blocking before it can be registered with a selector. It
                // is registered for reads only, with a fresh holder, and waitTask tells the loop
                // it may now hand out tasks.
                tcpConnect.configureBlocking(false);
                LOGGER.info("register socket to nio. "
                        + pipeletInfo.getPipeletName());
                SelectionKey key = tcpConnect.register(selector,
                        SelectionKey.OP_READ);
                key.attach(new AttachHolder());
                sessionRuntime.waitTask = true;
            }

            @Override
            protected Socket buildSocketIfNotExist() {
                // Returning the channel's own socket makes the handshake run over the same
                // connection that is later registered.
                return tcpConnect.socket();
            }

            @Override
            protected void afterCreateSession() throws IOException {

            }

            @Override
            protected TransportStrategy getTransStrategy() {
                return pubStrategy;
            }

            @Override
            protected Receiver getReceiver() {
                return reciever;
            }

            @Override
            protected int getRole() {
                return BIGPIPE_ROLE_PUB;
            }

        };
    }

}

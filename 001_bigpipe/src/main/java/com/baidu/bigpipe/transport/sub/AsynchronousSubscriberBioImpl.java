/*
 * Subscribes to a bigpipe topic over a blocking socket, passes each batch of decoded message
 * bodies to a listener, and acknowledges every received message. continueConfig fixes the initial
 * startPoint from the position store or the configuration, and start connects and then launches a
 * reader thread running threadCoreFunction. That loop reconnects whenever the shared socket field
 * is null and otherwise handles one packet per pass: receive, extract, listener.handle, advance
 * startPoint, then send the ack. Any failure closes the socket and nulls the field, so the next
 * pass reconnects and startSubcribe resubscribes from the current startPoint. shutDown sets the
 * shutdown flag, closes the socket and waits on the latch the loop counts down when it exits.
 */
package com.baidu.bigpipe.transport.sub;

import com.baidu.bigpipe.driver.converter.sub.MessageBodyConverter;
import com.baidu.bigpipe.position.store.SubcribePositionStore;
import com.baidu.bigpipe.protocol.BigpipePacket;
import com.baidu.bigpipe.protocol.meta.NameService;
import com.baidu.bigpipe.protocol.meta.concept.InetAddress;
import com.baidu.bigpipe.protocol.meta.concept.TopicAddress;
import com.baidu.bigpipe.protocol.meta.exp.NameResolveException;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol.AckCommand;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol.BigpipeCommand;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol.BigpipeCommand.CommandType;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol.MessageCommand;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol.SubscribeCommand;
import com.baidu.bigpipe.transport.AbstractSessionSocketStream;
import com.baidu.bigpipe.transport.BigpipeSessionSupport;
import com.baidu.bigpipe.transport.NHeadTransportStrategy;
import com.baidu.bigpipe.transport.Receiver;
import com.baidu.bigpipe.transport.SessionSocketStream;
import com.baidu.bigpipe.transport.TransportStrategy;
import com.baidu.bigpipe.transport.conf.BigPipeConf;
import com.baidu.bigpipe.transport.conf.SocketConf;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsynchronousSubscriberBioImpl extends BigpipeSessionSupport
        implements
            AsynchronousSubscriber {

    private static final Logger LOGGER = LoggerFactory
            .getLogger(AsynchronousSubscriberBioImpl.class);
    /**
     * Shared by the reader thread and the thread calling shutDown; null means no live connection,
     * which the loop treats as a request to reconnect.
     */
    private volatile Socket socket;
    private TransportStrategy transStrategy = new NHeadTransportStrategy();
    private BigpipeMessageListener messageListener;
    private MessageBodyConverter bodyConverter;
    private SubcribePositionStore positionStore;
    private BigPipeConf bigPipeConf;
    /**
     * Next position to subscribe from; -1 means the latest position. The reader thread writes it
     * after each delivery, and startSubcribe and lookupAddr read it on reconnect.
     */
    private volatile long startPoint;

    public Receiver getReciever() {
        return reciever;
    }

    public void setReciever(Receiver reciever) {
        this.reciever = reciever;
    }

    public TransportStrategy getTransStrategy() {
        return transStrategy;
    }

    public void setTransStrategy(TransportStrategy transStrategy) {
        this.transStrategy = transStrategy;
    }

    public BigpipeMessageListener getMessageListener() {
        return messageListener;
    }

    public void setMessageListener(BigpipeMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public MessageBodyConverter getBodyConverter() {
        return bodyConverter;
    }

    public void setBodyConverter(MessageBodyConverter bodyConverter) {
        this.bodyConverter = bodyConverter;
    }

    public SubcribePositionStore getPositionStore() {
        return positionStore;
    }

    public void setPositionStore(SubcribePositionStore positionStore) {
        this.positionStore = positionStore;
    }

    /**
     * Stores the listener before handing the configuration to the inherited init.
     */
    @Override
    public void startSubscribe(BigpipeMessageListener messageListener,
            BigPipeConf bigPipeConf) {
        this.messageListener = messageListener;
        init(bigPipeConf);
    }

    @Override
    public void shutDown() {
        // The flag is set before the socket is closed so that the loop sees shutdown instead of
        // reconnecting; closing the socket also unblocks a read in progress, then the caller waits
        // up to getShutDownTimeout minutes for the loop to exit.
        lifeController.setShutDown(true);
        try {
            safeCloseTcpConnect();
            lifeController.getShutDownWait().await(
                    this.bigPipeConf.getShutDownTimeout(), TimeUnit.MINUTES);
        } catch (InterruptedException e) {

        }
    }

    /**
     * Records the configuration and resolves the initial startPoint; the checked name-service and
     * ZooKeeper exceptions are rethrown wrapped in RuntimeException.
     */
    @Override
    protected void continueConfig(BigPipeConf bigPipeConf) {
        this.bigPipeConf = bigPipeConf;
        try {
            ensureStartPoint(initStartPoint(bigPipeConf));
        } catch (NameResolveException e) {
            throw new RuntimeException(e);
        } catch (KeeperException ke) {
            throw new RuntimeException(ke);
        }
    }

    private void threadCoreFunction() {
        // Releases the await in start once the reader thread is actually running.
        lifeController.getThreadRunning().countDown();
        while (!lifeController.isShutDown()) {

            if (socket == null) {
                buildConnect(false, bigPipeConf);
                // Shutdown may be requested while reconnecting; the latch is counted down on this
                // exit path as well, so shutDown's wait is not left to time out.
                if (lifeController.isShutDown()) {
                    lifeController.getShutDownWait().countDown();
                    return;
                }
            }

            doSubscribeMessage();
        }
        lifeController.getShutDownWait().countDown();
    }

    /**
     * Handles exactly one packet per call; every failure path closes the connection instead of
     * throwing, so the loop reconnects and resubscribes from startPoint.
     */
    private void doSubscribeMessage() {
        try {
            ByteBuffer buffer = reciever.blockRecieve(socket);
            if (null == buffer) {
                LOGGER.info("read data from bigpipe failed, resubscribe.");
                safeCloseTcpConnect();
                return;
            }

            // One-element arrays act as out-parameters that extract fills with the topic message
            // id and the message command.
            long[] ptHolder = {0L};
            MessageCommand[] msgHolder = {null};
            List<Object> mList = extract(buffer, ptHolder, msgHolder);
            // msgHolder stays null only when the command length or the protobuf parse is invalid;
            // a non-message command still sets it, because protobuf getters return a default
            // instance, so it reaches the empty-list branch and is acknowledged.
            if (null == msgHolder[0]) {
                safeCloseTcpConnect();
                return;
            }
            if (mList.size() > 0) {
                messageListener.handle(mList, ptHolder[0]);
                // A resubscribe starts after the delivered message: message id 1000 makes the next
                // subscribe request start at 1001.
                startPoint = ptHolder[0] + 1;
            } else {
                LOGGER.info("recieve null message.");
            }
            // The ack is sent even when the batch was empty.
            continueNextMessage(msgHolder[0]);
        } catch (SocketTimeoutException e) {
            LOGGER
                    .warn("read timeout from bigpipe failed, resubscribe. It may be no new message arrives for a period time.");
            safeCloseTcpConnect();
        } catch (IOException e) {
            LOGGER.error(
                    "read from bigpipe failed,unkown io error, resubscribe.", e);
            safeCloseTcpConnect();
        } catch (RuntimeException e) {
            LOGGER.error("read from bigpipe failed,unkown error, resubscribe.",
                    e);
            safeCloseTcpConnect();
        } catch (Exception e) {
            LOGGER.error("read from bigpipe failed,unkown error, resubscribe.",
                    e);
            safeCloseTcpConnect();
        }
    }

    /**
     * Frames the ack with transStrategy and writes it; a write failure drops the connection for
     * the loop to rebuild.
     */
    private void continueNextMessage(MessageCommand messageComand) {
        BigpipeCommand cmd = buildResponseMessage(messageComand);
        ByteBuffer buff = transStrategy.buildSimpleCommand(cmd.toByteArray());
        try {
            sendByteBufferData2Socket(socket, buff);
        } catch (IOException e) {
            LOGGER.error(
                    "write to bigpipe failed,unkown error, resubscribe.", e);
            safeCloseTcpConnect();
        }
    }

    /**
     * Echoes the destination, topic message id and receipt id of the received message into a
     * BMQ_ACK command.
     */
    private BigpipeCommand buildResponseMessage(MessageCommand messageComand) {
        BigpipeCommand.Builder cmd = BigpipeCommand.newBuilder();
        cmd.setType(CommandType.BMQ_ACK);
        AckCommand.Builder ackCmd = cmd.getAckBuilder();
        ackCmd.setDestination(messageComand.getDestination());
        ackCmd.setAckType(1);
        ackCmd.setTopicMessageId(messageComand.getTopicMessageId());
        ackCmd.setReceiptId(messageComand.getReceiptId());
        return cmd.build();
    }

    /**
     * Reads a little-endian packet: an int command length, that many bytes of protobuf
     * BigpipeCommand, an int that is only logged, then repeated int-length-prefixed bodies, each
     * converted by bodyConverter.
     */
    private List<Object> extract(ByteBuffer buf, long[] pointHolder,
            MessageCommand[] msgHolder) {
        List<Object> list = new LinkedList<Object>();
        buf.order(ByteOrder.LITTLE_ENDIAN);

        int cmdSize = buf.getInt();
        // A length that is negative or exceeds the remaining bytes returns with msgHolder
        // untouched, which makes the caller close the connection.
        if (cmdSize < 0 || cmdSize > buf.remaining()) {
            LOGGER.error("invalid command size:" + cmdSize + ", remaining:"
                    + buf.remaining());
            return list;
        }
        byte[] cmdbytes = new byte[cmdSize];
        buf.get(cmdbytes);
        BigpipeCommand cmd = null;
        try {
            cmd = BigpipeCommand.parseFrom(cmdbytes);
        } catch (InvalidProtocolBufferException e) {
            LOGGER.error("BigpipeCommand.parseFrom error.", e);
            return list;
        }
        msgHolder[0] = cmd.getMessage();
        if (cmd.getType() != CommandType.BMQ_MESSAGE) {
            LOGGER.error(cmd.getError().toString());
            return list;
        }
        // pointHolder is set only for BMQ_MESSAGE commands, so listeners always receive the
        // message's own topic message id.
        pointHolder[0] = cmd.getMessage().getTopicMessageId();

        int size = buf.getInt();
        LOGGER.info("body size:" + size);
        int count = 0;
        // The loop stops once 4 or fewer bytes remain: with 12 bytes left it reads length 8 and an
        // 8-byte body and then ends; a body length larger than what remains is cut to the
        // remainder, while a negative one throws, which doSubscribeMessage catches and reconnects.
        while (buf.remaining() > 4) {
            int bodySize = buf.getInt();
            if (bodySize > buf.remaining()) {
                bodySize = buf.remaining();
            }
            byte[] array = new byte[bodySize];
            buf.get(array);
            list.add(bodyConverter.bin2Object(array));
            count++;
        }
        return list;
    }

    /**
     * Connects on the calling thread first, then starts the reader and blocks until it has
     * started; with thread name "orders" the thread is called bigpipe-client-thread-orders-<thread
     * id>.
     */
    @Override
    public void start(final BigPipeConf conf) {
        buildConnect(true, conf);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                threadCoreFunction();
            }
        });
        String threadName = "bigpipe-client-thread-";
        if (conf.getThreadName() != null) {
            threadName = threadName + conf.getThreadName() + "-";
        }
        t.setName(threadName + t.getId());
        t.start();
        try {
            lifeController.getThreadRunning().await();
        } catch (InterruptedException e) {
            LOGGER.error("start thread error.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts startPoint for the name-service lookup; every value other than -1 passes through
     * unchanged.
     */
    private long convertPositionFromFixedStartPoint(long point) {

        // -1 means the latest position
        if (point == -1L) {
            return Long.MAX_VALUE;
        }
        return point;
    }

    /**
     * Backoff between reconnect attempts: counts below 5 sleep 500 ms, 5 and above sleep 60 s, and
     * the extra warning starts at 6.
     */
    @Override
    protected void waitingForConnect(int cnt) {
        LOGGER.warn("reconnect bigpipe failed.{} times", cnt);
        long sleep = 60 * 1000l;
        if (cnt < 5) {
            sleep = 500l;
        }
        if (cnt > 5) {
            LOGGER.warn("WARNING:failed to reconnect bigpipe more than 60s.");
        }
        try {
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sends BMQ_SUBSCRIBE with the topic name, the current startPoint and a receipt id made from
     * the current millis and a random number, then blocks for the reply; a missing reply or any
     * type other than BMQ_RECEIPT aborts the session with a RuntimeException.
     */
    private void startSubcribe(Socket socket, Receiver reciever)
            throws IOException {
        BigpipeCommand.Builder cmd = BigpipeCommand.newBuilder();
        cmd.setType(CommandType.BMQ_SUBSCRIBE);
        SubscribeCommand.Builder subCmd = cmd.getSubscribeBuilder();
        subCmd.setDestination(pipeRuntime.getTopicName());
        subCmd.setStartPoint(startPoint);

        LOGGER.info("subscribe start point:" + startPoint);
        subCmd.setReceiptId(System.currentTimeMillis() + "-" + Math.random());
        BigpipeCommand command = cmd.build();
        ByteBuffer buf = transStrategy.buildSimpleCommand(command.toByteArray());
        sendByteBufferData2Socket(socket, buf);
        ByteBuffer read = reciever.blockRecieve(socket);
        if (read == null) {
            throw new RuntimeException("connect session failed");
        }
        BigpipePacket sub = AbstractSessionSocketStream.parseCommand(read);
        if (sub.getCommand().getType() != CommandType.BMQ_RECEIPT) {
            throw new RuntimeException(sub.getCommand().getError().toString());
        }
    }

    private void sendByteBufferData2Socket(Socket socket, ByteBuffer buf)
            throws IOException {
        // Writes the buffer's array from index 0 up to its limit, so the buffer must be
        // array-backed with its data starting at the beginning of the array.
        socket.getOutputStream().write(buf.array(), 0, buf.limit());
    }

    /**
     * With a stored position of 500 this returns 501; without a store, or with no stored value,
     * the configured default is used, which may be the -1 or -2 sentinel.
     */
    private long initStartPoint(BigPipeConf conf) {

        if (positionStore != null) {
            Long pt = positionStore.loadPosition();
            if (pt != null) {
                // 读出来的存储点，需要+1
                pt = pt + 1;
                return pt;
            }
        }
        return conf.getDefStartPoint();
    }

    private void ensureStartPoint(long point) throws NameResolveException,
            KeeperException {

        // -2 means the beginning of the stripe, -1 the latest position
        if (point == -2L) {
            // -2 is resolved through a name-service lookup at position 0, taking the begin
            // position of the stripe found there; a null address fails configuration with
            // NameResolveException.
            NameService ns = pipeRuntime.getNs();

            String pipeletName = getPipeletOrQueueName();
            TopicAddress address = ns.lookupForSub(pipeletName, 0);
            if (address == null) {
                throw new NameResolveException(pipeletName, Long.MAX_VALUE,
                        "sub stripe not found");
            }
            startPoint = address.getStripe().getBeginPos();

        } else if (point == -1L) {
            startPoint = -1;

        } else {
            startPoint = point;
        }

    }

    /**
     * Each call creates a new socket in the shared field with the configured connect timeout and
     * sets SO_TIMEOUT for reads. The returned stream uses this class's socket, strategy and
     * receiver and subscribes from startPoint in afterCreateSession.
     */
    @Override
    protected SessionSocketStream openStream(InetAddress addr, SocketConf conf)
            throws IOException {
        { // 创建socket
            socket = new Socket();

            socket.connect(addr.getAddress(), conf.getConectTimeout());
            socket.setSoTimeout(conf.getIoTimeout());
        }

        return new AbstractSessionSocketStream() {
            @Override
            protected Socket buildSocketIfNotExist() {
                return socket;
            }

            @Override
            protected TransportStrategy getTransStrategy() {
                return transStrategy;
            }

            @Override
            protected Receiver getReceiver() {
                return reciever;
            }

            @Override
            protected int getRole() {
                return BIGPIPE_ROLE_SUB;
            }

            @Override
            protected void afterCreateSession() throws IOException {
                startSubcribe(socket, reciever);
            }
        };
    }

    @Override
    protected TopicAddress lookupAddr(NameService ns, String pipeletName)
            throws NameResolveException, KeeperException {
        // Uses the current startPoint, so after reconnecting the lookup targets the position the
        // subscription will resume from.
        return ns.lookupForSub(pipeletName,
                convertPositionFromFixedStartPoint(startPoint));
    }

    @Override
    protected void handleFastFailed(boolean needBlocking) {
        // 订阅时不需要处理此情况
    }

    @Override
    protected void safeCloseTcpConnect() {
        // The field is read once into a local so that the null check and the close act on the same
        // socket even if another thread clears it meanwhile.
        Socket current = socket;
        if (current == null) {
            return;
        }

        try {
            current.close();
        } catch (IOException e) {
            LOGGER.info("safeCloseTcpConnect", e);
        } finally {
            // The field is cleared even when close fails, so the reader loop always rebuilds the
            // connection.
            socket = null;
        }
    }
}

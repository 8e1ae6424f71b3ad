/*
 * Subscribes to a message queue over a blocking socket and hands each received batch to a
 * listener. start connects once through the inherited buildConnect, then runs threadCoreFunction
 * on its own thread. That loop reconnects whenever the shared socket field is null and otherwise
 * calls doSubscribeMessage, which reads one message, splits its body with extract, calls the
 * listener and sends an acknowledgement. Any failure goes through safeCloseTcpConnect, which
 * closes the socket and sets it to null so the next loop pass reconnects. openStream creates that
 * socket for the session layer and sends the queue request once a session exists; shutDown sets
 * the shutdown flag and closes the socket to wake the reader.
 */
package com.baidu.bigpipe.transport.queue;

import com.baidu.bigpipe.driver.converter.sub.MessageBodyConverter;
import com.baidu.bigpipe.protocol.McpackCommand;
import com.baidu.bigpipe.protocol.QueueAck;
import com.baidu.bigpipe.protocol.QueueMessage;
import com.baidu.bigpipe.protocol.QueueRequest;
import com.baidu.bigpipe.protocol.meta.NameService;
import com.baidu.bigpipe.protocol.meta.concept.InetAddress;
import com.baidu.bigpipe.protocol.meta.exp.NameResolveException;
import com.baidu.bigpipe.protocol.meta.exp.QueueLocateException;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol;
import com.baidu.bigpipe.transport.AbstractSessionSocketStream;
import com.baidu.bigpipe.transport.BigpipeSessionSupport;
import com.baidu.bigpipe.transport.NHeadTransportStrategy;
import com.baidu.bigpipe.transport.Receiver;
import com.baidu.bigpipe.transport.SessionSocketStream;
import com.baidu.bigpipe.transport.TransportStrategy;
import com.baidu.bigpipe.transport.conf.BigPipeConf;
import com.baidu.bigpipe.transport.conf.SocketConf;
import com.baidu.bigpipe.transport.sub.PipeletIdAwareBigpipeMessageListener;
import com.baidu.mcpack.McpackException;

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

/**
 * 阻塞式队列异步订阅器实现.
 *
 */
public class AsynchronousQueueSubscriberBioImpl extends BigpipeSessionSupport
        implements AsynchronousQueueSubscriber {
    
    /**
     * 日志对象.
     */
    private static final Logger LOGGER = LoggerFactory
            .getLogger(AsynchronousQueueSubscriberBioImpl.class);
    
    /**
     * 阻塞式订阅使用的socket(bio).
     */
    private volatile Socket socket;
    
    /**
     * 传输策略.
     */
    private TransportStrategy transStrategy = new NHeadTransportStrategy();
    
    /**
     * 侦听用户接口对象.
     */
    private PipeletIdAwareBigpipeMessageListener queueListener;
    
    /**
     * 转换器.
     */
    private MessageBodyConverter bodyConverter;
    
    /**
     * 配置.
     */
    private BigPipeConf bigPipeConf;
    
    /**
     * 订阅起始点.
     */
    private volatile long startPoint;
    
    /**
     * 取得接收器.
     *
     * @return 接收器
     */
    public Receiver getReciever() {
        // The receiver field is inherited; the same object is handed to the session stream in
        // openStream and used for every blocking read.
        return reciever;
    }
    
    /**
     * 设置接收器.
     *
     * @param reciever
     *            接收器
     */
    public void setReciever(Receiver reciever) {
        this.reciever = reciever;
    }
    
    /**
     * 得到传输策略.
     *
     * @return 策略
     */
    public TransportStrategy getTransStrategy() {
        return transStrategy;
    }
    
    /**
     * 设置传输策略.
     *
     * @param transStrategy
     *            策略
     */
    public void setTransStrategy(TransportStrategy transStrategy) {
        // The strategy is read each time it is needed, both by the stream built in openStream and
        // by continueNextMessage, so a change affects later sessions and sends.
        this.transStrategy = transStrategy;
    }
    
    /**
     * 取得消息侦听器.
     *
     * @return 消息侦听器
     */
    public PipeletIdAwareBigpipeMessageListener getMessageListener() {
        return queueListener;
    }
    
    /**
     * 设置消息监听器.
     *
     * @param messageListener
     *            消息监听器
     */
    public void setQueueListener(
            PipeletIdAwareBigpipeMessageListener messageListener) {
        this.queueListener = messageListener;
    }
    
    /**
     * 获取消息转换器.
     *
     * @return 转换器
     */
    public MessageBodyConverter getBodyConverter() {
        return bodyConverter;
    }
    
    /**
     * 设置消息转换器.
     *
     * @param bodyConverter
     *            转换器
     */
    public void setBodyConverter(MessageBodyConverter bodyConverter) {
        this.bodyConverter = bodyConverter;
    }
    
    /**
     * 获取配置对象.
     *
     * @return 配置
     */
    public BigPipeConf getBigPipeConf() {
        return bigPipeConf;
    }
    
    /**
     * 设置配置对象.
     *
     * @param bigPipeConf
     *            配置
     */
    public void setBigPipeConf(BigPipeConf bigPipeConf) {
        this.bigPipeConf = bigPipeConf;
    }
    
    @Override
    public void startSubscribe() {
        // The session type is set to the queue kind before the configuration is handed to the
        // inherited init.
        setType(BigpipeSessionSupport.PIPE_TYPE.QUEUE.ordinal());
        init(bigPipeConf);
    }
    
    /**
     * 关闭 sdk.
     */
    @Override
    public void shutDown() {
        // The flag is set before the socket is closed, so once the reading thread wakes it sees
        // the shutdown and leaves its loop instead of reconnecting.
        lifeController.setShutDown(true);
        
        try {
            /*
             * 有可能thread在read上等待，要确保及时跳出来 否则要等到读超时
             */
            safeCloseTcpConnect();
            
            /*
             * 等待 线程退出
             */
            lifeController.getShutDownWait().await(
                    bigPipeConf.getShutDownTimeout(), TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            LOGGER.warn("shutdown error, ignore.", e);
        }
    }
    
    /**
     * 延续配置.
     * @param conf
     *          配置空间
     */
    @Override
    protected void continueConfig(BigPipeConf conf) {
        // The session layer passes back the configuration it uses, and this replaces the field
        // read by the ack, request and shutdown code.
        bigPipeConf = conf;
    }
    
    /**
     * 重要:标记shutdown和socket.close()调用原则：
     * <ul>
     * <li>socket为null则为断开了，正在走重连</li>
     * <li>socket不为null表示没有断开,</li>
     * <li>如果socket需要被赋为null，断开是发生在应用调用close或者处理数据时发生了异常</li>
     * <li>断开調用socket.close()以及置为null,都在 safeCloseTcpConnect()中进行，</li>
     * <li>safeCloseTcpConnect()发生在:close()的shutdown,以及socket发生异常时
     * (因为异常需要你来回收资源，所以会close)</li>
     * </ul>
     */
    private void threadCoreFunction() {
        
        // Releases start(), which blocks on this latch until the thread is really running.
        lifeController.getThreadRunning().countDown();
        
        // Each pass either reconnects, if the socket was cleared, or handles exactly one message;
        // failures never leave the loop, they only clear the socket.
        while (!lifeController.isShutDown()) {
            
            /*
             * 如果socket==null表示返回了需要重连,重连也是reconnect接口.
             */
            if (socket == null) {
                
                /*
                 * 内部有一个循环，因为可能需要循环重连.
                 */
                buildConnect(false, bigPipeConf);
                
                /*
                 * 如果在连接时应用 shutdown 需要快速 退出线程.
                 */
                if (lifeController.isShutDown()) {
                    // The latch must be counted down on this early exit too, otherwise shutDown
                    // would wait for its full timeout.
                    lifeController.getShutDownWait().countDown();
                    return;
                }
            }
            
            doSubscribeMessage();
            
        }
        // Normal exit path: signals shutDown that the thread has finished.
        lifeController.getShutDownWait().countDown();
        return;
    }
    
    /**
     * Handles one receive cycle. The ack is sent only after the listener returns normally, so when
     * decoding, the listener or the ack fails, the server has no ack for that message and the
     * catch blocks close the connection to force a resubscribe.
     */
    private void doSubscribeMessage() {
        
        /*
         * 已经连上了，可以了块读了.
         */
        try {
            
            /*
             * 阻塞接收消息.
             */
            ByteBuffer buffer = reciever.blockRecieve(socket);
            
            /*
             * 此时session创建失败，需要等待重连或者下次的心跳（有可能服务器下线，导致无法再创建出session，这里会等待.
             */
            if (buffer == null) {
                // A null buffer from the receiver means no usable data arrived; the connection is
                // dropped so the main loop builds a new session.
                LOGGER.info("read data from bigpipe failed "
                        + "[Is token right from email sent from system], "
                        + "resubscribe.");
                safeCloseTcpConnect();
                return;
                
            }
            
            /*
             * 将收到的数据转换为队列消息对象.
             */
            QueueMessage queueMsg = McpackCommand
                    .bufferToProtocol(buffer, QueueMessage.class);
            
            /*
             * 分解出消息数组并回调用户监听器.
             */
            ByteBuffer msgBodyBuffer = ByteBuffer.wrap(queueMsg.getMsg_body());
            // The message body is a framed batch; extract turns it into one converted object per
            // record.
            List<Object> mList = extract(msgBodyBuffer);
            // The listener gets the whole batch together with the pipelet id and message id taken
            // from the received message.
            queueListener.handle(mList, queueMsg.getPipelet_id(),
                    queueMsg.getPipelet_msg_id());
            
            /*
             * 向bigpipe发送消息确认.
             */
            sendAcknowledgement(queueMsg, false);
            
        } catch (SocketTimeoutException e) {
            
            /*
             * 发生这种情况是因为一定时间bigpipe对端没有来消息，可能是超时或者出错，这里打印错误并重连.
             */
            LOGGER.warn("read timeout from bigpipe failed, "
                    + "resubscribe. It may be no new message arrives " +
                    "for a period time.");
            // Set by setSoTimeout in openStream: a read that waits longer than the I/O timeout
            // lands here and the connection is rebuilt.
            safeCloseTcpConnect();
            
        } catch (IOException e) {
            LOGGER.error("read from bigpipe failed,unkown io error, "
                    + "resubscribe.", e);
            /*
             * 恢复方式: close源,清空 session,重新连接.
             */
            safeCloseTcpConnect();
        } catch (RuntimeException e) {
            
            /*
             * 如果用户回调告诉抛异常了，我们需要：
             * 忽略他，然后重连（因为bigpipe并没有收到客户端的ack，所以继续usend消息）重连.
             */
            LOGGER.error("read from bigpipe failed,unkown error,"
                    + " resubscribe.", e);
            // Covers exceptions thrown by the listener or the body converter, including a negative
            // record length from extract, which makes the array allocation fail.
            safeCloseTcpConnect();
        }
         catch (Exception e) {
          
          /*
           * 如果用户回调告诉抛异常了，我们需要：
           * 忽略他，然后重连（因为bigpipe并没有收到客户端的ack，所以继续usend消息）重连.
           */
          LOGGER.error("read from bigpipe failed,unkown error,"
                  + " resubscribe.", e);
          // Catches any remaining checked exception so the thread keeps running; the connection is
          // still closed and rebuilt.
          safeCloseTcpConnect();
      }
    }
    
    /**
     * 
     * 处理消息确认回送.
     * @param message
     *            收到的队列消息
     * @param isFake
     *            是否发送伪确认
     * @return 发送的确认命令
     * @throws IOException
     *            发送失败
     */
    public McpackCommand sendAcknowledgement(QueueMessage message,
            boolean isFake) throws IOException {
        // Builds the queue ack from the received message and writes it on the current socket;
        // callers decide whether it is a true or a fake ack.
        QueueAck request = new QueueAck();
        
           // isFake selects the fake ack command and a normal ack the true one. The other fields
           // are copied from the received message, so the server can match the ack to it.
           if (isFake) {
               request.setCmd_no(McpackCommand.ACK_QUEUE_FAKE_DATA);
           } else {
               request.setCmd_no(McpackCommand.ACK_QUEUE_TRUE_DATA);

            
           }
            
            // The queue name comes from the configuration, while pipe name and pipelet id are
            // taken from the message.
            request.setQueue_name(bigPipeConf.getQueue());
            request.setPipe_name(message.getPipe_name());
            request.setPipelet_id(message.getPipelet_id());
            
            /*
             * 回传消息标识给server.
             */
            request.setPipelet_msg_id(message.getPipelet_msg_id());
            // The sequence id is echoed together with the pipelet message id.
            request.setSeq_id(message.getSeq_id());
            
            try {
                ByteBuffer buffer = McpackCommand
                        .protocolToBuffer(request);

                // Written directly to the socket output stream with no extra framing from the
                // transport strategy.
                this.sendByteBufferData2Socket(socket, buffer);
                return request;
            } catch (IOException e) {
                throw e;
            } catch (McpackException e) {
                // McpackException is wrapped so callers only handle IOException; the cause is kept
                // with initCause.
                IOException ex = new IOException(
                        "McpackException happend during request"
                                + e.getMessage());
                ex.initCause(e);
                throw ex;
            }
        
    }
    
    /**
     * Sends a protobuf ack framed by the transport strategy; a write failure closes the connection
     * instead of propagating.
     */
    private void continueNextMessage(
            BigpipePBProtocol.MessageCommand messageComand) {
        BigpipePBProtocol.BigpipeCommand cmd = buildResponseMessage(messageComand);
        ByteBuffer buff = transStrategy.buildSimpleCommand(cmd.toByteArray());
        try {
            this.sendByteBufferData2Socket(socket, buff);
        } catch (IOException e) {
           
            LOGGER.error("write to bigpipe failed,unkown error, "
                    + "resubscribe.", e);
            /*
             * 恢复方式: close源,清空 session,重新连接.
             */
            safeCloseTcpConnect();
        }
    }
    
    /**
     * 根据原来消息建立回执通知命令.
     *
     * @param messageComand
     *            服务器来的收到轨迹标识
     * @return 回执
     */
    private BigpipePBProtocol.BigpipeCommand buildResponseMessage(
            BigpipePBProtocol.MessageCommand messageComand) {
        // The ack copies destination, topic message id and receipt id from the incoming command so
        // it refers to that message; the ack type is fixed at 1.
        BigpipePBProtocol.BigpipeCommand.Builder cmd =
                BigpipePBProtocol.BigpipeCommand.newBuilder();
        cmd.setType(BigpipePBProtocol.BigpipeCommand.CommandType.BMQ_ACK);
        BigpipePBProtocol.AckCommand.Builder ackCmd = cmd.getAckBuilder();
        
        ackCmd.setDestination(messageComand.getDestination());
        ackCmd.setAckType(1);
        ackCmd.setTopicMessageId(messageComand.getTopicMessageId());
        ackCmd.setReceiptId(messageComand.getReceiptId());
        
        return cmd.build();
    }
    
    /**
     * 拆解数据，提取出逻辑数据缓冲数组.
     *
     * @param buf
     *            原始响应数据
     * @return 逻辑数据缓冲数组
     */
    private List<Object> extract(ByteBuffer buf) {
        // Layout is little-endian: a 4-byte total size, then records of a 4-byte length followed
        // by that many bytes. For a 17-byte body holding size, length 3, three bytes, length 2,
        // two bytes: after the size 13 bytes remain, the first record leaves 9, the second leaves
        // 5 minus 2, that is 3, and the loop ends with two objects.
        List<Object> list = new LinkedList<Object>();
         
        /*
         * 小端序: 4字节总大小,之后每条消息为4字节长度加消息数据.
         */
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // The total size is only logged; the loop relies on remaining() rather than this value.
        int size = buf.getInt();
        LOGGER.info("body size:" + size);
        int count = 0;
        /*
         * 末尾还剩不超过4字节时停止拆分,长度超出剩余数据时截断到剩余长度.
         */
        while (buf.remaining() > 4) {
            int bodySize = buf.getInt();
            // A length larger than the data left is cut to what is left, for example a length of
            // 10 with 6 bytes remaining yields a 6-byte record.
            if (bodySize > buf.remaining()) {
                bodySize = buf.remaining();
            }
            byte[] array = new byte[bodySize];
            buf.get(array);
            // Each record is turned into an object by the configured converter, in arrival order.
            list.add(bodyConverter.bin2Object(array));
            count++;
        }
        return list;
    }
    
    /**
     * 第一次启动订阅线程.
     *
     * @param conf
     *            配置
     */
    @Override
    public void start(BigPipeConf conf) {
        // The first connection is made on the caller's thread with the flag set to true, before
        // the subscriber thread starts.
        buildConnect(true, conf);
        
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                threadCoreFunction();
            }
        });
        
        String threadName = "bigpipe-client-thread-";
        
        if (conf.getThreadName() != null) {
            threadName += conf.getThreadName() + "-";
        }
        
        // With a configured thread name of sub this gives names like bigpipe-client-thread-sub-
        // followed by the thread id.
        t.setName(threadName + t.getId());
        t.start();
        
        try {
            // Blocks until threadCoreFunction counts the running latch down; an interrupt here is
            // turned into a RuntimeException.
            lifeController.getThreadRunning().await();
        } catch (InterruptedException e) {
            LOGGER.error("start thread error.", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Maps -1 to Long.MAX_VALUE, meaning only future messages; any other value, such as a
     * timestamp, is returned unchanged.
     */
    private long convertPositionFromFixedStartPoint(
            long position_ts_endPosition) {
        if (position_ts_endPosition == -1) {
            /*
             * 订阅未来
             */
            return Long.MAX_VALUE;
        }
        
        /*
         * 现在就是时间点 考虑到时钟同步问题也不用管.
         */
        return position_ts_endPosition;
    }
    
    /**
     * 等待连接建立.
     * @param cnt
     *          次数
     */
    @Override
    protected void waitingForConnect(int cnt) {
        // For failure counts below 5 the pause is 500 ms; from count 5 on it is 60000 ms, and the
        // extra warning is logged only once the count is above 5.
        LOGGER.warn("reconnect bigpipe failed.{} times",
                cnt);
        
        long sleep = 1000 * 60;
        
        /*
         * 如果连续失败<5 则认为是 暂时的(可能请求打到要下线的机器上) 则sleep 短一点，这个侧重快速恢复(后面还有心跳机制).
         */
        if (cnt < 5) {
            sleep = 500;
        }
        
        if (cnt > 5) {
            LOGGER.warn("WARNING:failed to reconnect bigpipe more "
                    + "than 60s.");
        }
        
        try {
            // An interrupt only ends the pause early; the caller then goes on with its reconnect
            // attempt.
            Thread.sleep(sleep);
        } catch (InterruptedException e) {
            // 忽略
        }
        
    }
    
    /**
     * 发送队列订阅请求.
     *
     * @param socket
     *            新socket
     * @param reciever
     *            接收器
     */
    private void startSubcribe(Socket socket, Receiver reciever)
            throws IOException {
        
        /*
         * 请求建立session.
         */
        QueueRequest request = new QueueRequest();
        // The request carries the queue name, the queue token and the window size from the
        // configuration.
        request.setCmd_no(McpackCommand.REQ_QUEUE_DATA);
        /*
         * 队列名称：表示消费这个消息队列里的消息（如果消息队列中有多个管道，将混合在一起被消费）.
         */
        request.setQueue_name(bigPipeConf.getQueue());
        request.setToken(bigPipeConf.getToken4Queue());
        request.setWindow_size(bigPipeConf.getWindowSize());
        // A fixed client tag is sent as the API version.
        request.setApi_version("driver4j");

        try {
            ByteBuffer buf = McpackCommand
                    .protocolToBuffer(request);

            // Writes bytes from index 0 up to limit of the backing array, so the buffer position
            // is not used.
            socket.getOutputStream().write(buf.array(), 0, buf.limit());
           
        } catch (IOException e) {
            throw e;
        } catch (McpackException e) {
            IOException ex = new IOException(
                    "McpackException happend during request" + e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }
    
    /**
     * 数据发送到服务端方法.
     *
     */
    private void sendByteBufferData2Socket(Socket socket, ByteBuffer buf)
            throws IOException {
        // Same rule as the subscribe request: bytes 0 to limit of the backing array are written.
        socket.getOutputStream().write(buf.array(), 0, buf.limit());
    }
    
    /**
     * 子类实现，支撑父类会话 创建.
     * @param addr
     *            地址
     * @param conf
     *            连接会话配置
     * @return  流实例
     * @throws IOException 异常
     */
    @Override
    protected SessionSocketStream openStream(InetAddress addr,
            SocketConf conf) throws IOException {
        // The socket is stored in the shared field before connecting, so safeCloseTcpConnect can
        // close it even while the connect is still pending.
        socket = new Socket();
    
        socket.connect(addr.getAddress(), conf.getConectTimeout());
        
        // The read timeout makes blocking reads throw SocketTimeoutException, which
        // doSubscribeMessage handles by reconnecting.
        socket.setSoTimeout(conf.getIoTimeout());
        
        // The stream reads this object's fields each time it is asked, so it sees the current
        // socket, strategy and receiver.
        return new AbstractSessionSocketStream() {
            
            /**
             * 建立socket.
             */
            @Override
            protected Socket buildSocketIfNotExist() {
                return socket;
            }
            
            /**
             * 协议交换策略.
             */
            @Override
            protected TransportStrategy getTransStrategy() {
                return transStrategy;
            }
            
            /**
             * 接收策略.
             */
            @Override
            protected Receiver getReceiver() {
                return reciever;
            }
            
            /**
             * 获取角色.
             *
             * @return 角色值
             */
            @Override
            protected int getRole() {
                return BIGPIPE_ROLE_SUB;
            }
            
            /**
             * 创建会话后的调用.
             * @exception IOException 抛出异常
             */
            @Override
            protected void afterCreateSession() throws IOException {
                // The queue request can only go out once the session exists, so it is sent from
                // this hook.
                startSubcribe(socket, reciever);
            }
        };
    }
    
    @Override
    protected InetAddress 
        lookupAddr(NameService ns, String queueName)
            throws NameResolveException,KeeperException,
            QueueLocateException {
        // The queue name is resolved through the name service to the address used for the
        // connection.
        return ns.lookupQueue(queueName);
    }

    /**
     * Nothing is done here, whatever value needBlocking has.
     */
    @Override
    protected void handleFastFailed(boolean needBlocking) {
    }
     
    
    @Override
    protected void safeCloseTcpConnect() {
        // The volatile field is read once, so the null check and the close act on the same socket
        // even if another thread clears the field meanwhile; the finally block always clears it,
        // which tells the main loop to reconnect.
        Socket current = socket;
        if (current == null) {
            return;
        }
        
        try {
            current.close();
        } catch (IOException e) {
            //强制清理，所以忽略
            LOGGER.info("safeCloseTcpConnect",e);
        } finally {
            socket = null;
        }
    }

}

/*
 * Holds the shared connection state for a pipelet or queue client and runs the connect-and-retry
 * loop, leaving transport details to subclass hooks. init copies the configuration into
 * PipeletInfo and PipeRuntime, builds a ZooKeeper-backed NameService, then calls continueConfig
 * and start in that order. buildConnect closes any open connection and then loops: it resolves the
 * address through lookupAddr, opens a stream with openStream, records the topic or queue name in
 * PipeRuntime, and runs the session handshake. When the attempts run out, the first connect
 * throws, while later reconnects hand over to handleFastFailed.
 */
package com.baidu.bigpipe.transport;

import com.baidu.bigpipe.protocol.meta.NameService;
import com.baidu.bigpipe.protocol.meta.ZKMetaLoader;
import com.baidu.bigpipe.protocol.meta.concept.InetAddress;
import com.baidu.bigpipe.protocol.meta.concept.QueueAddress;
import com.baidu.bigpipe.protocol.meta.concept.TopicAddress;
import com.baidu.bigpipe.protocol.meta.exp.NameResolveException;
import com.baidu.bigpipe.protocol.meta.exp.QueueLocateException;
import com.baidu.bigpipe.transport.conf.BigPipeConf;
import com.baidu.bigpipe.transport.conf.SocketConf;

import java.io.IOException;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象一个会话支持框架。</br>
 * 需要根据特定业务特定场景实现加载、重连操作。
 */
public abstract class BigpipeSessionSupport {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(BigpipeSessionSupport.class);

    /**
     * Filled only by init and passed to every session handshake for the user name, password and
     * topic authority.
     */
    private final PipeletInfo pipeletInfo = new PipeletInfo();
    /**
     * Shared with the session stream, which reads topicName, queueName, refreshSessionId and
     * sessionIdProvider from it and may raise sessionMessageId.
     */
    protected final PipeRuntime pipeRuntime = new PipeRuntime();
    protected final LifeController lifeController = new LifeController();
    /**
     * Default receiver; it is protected, so subclasses can replace it.
     */
    protected Receiver reciever = new NsHeadReciever();

    public enum PIPE_TYPE {
        TOPIC, QUEUE;
    }

    /**
     * Stores the enum ordinal rather than the enum. Only QUEUE.ordinal() selects queue handling;
     * every other value is treated as a topic.
     */
    private int type = PIPE_TYPE.TOPIC.ordinal();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * 主要完成配置加载和运行时参数构造。 具体开启订阅流程由每个具体子类不同实现。
     *
     * @param conf 订阅SDK配置
     */
    public void init(BigPipeConf conf) {
        pipeletInfo.setPipe(conf.getPipe());
        pipeletInfo.setCluster(conf.getCluster());
        pipeletInfo.setPipeletId(conf.getPipeletId());
        pipeletInfo.setUserName(conf.getUserName());
        pipeletInfo.setPwd(conf.getPwd());
        pipeletInfo.setPipeletName(conf.getPipeletName());
        pipeletInfo.setQueue(conf.getQueue());

        // The name service is built once per init and reused by every doConnect through
        // pipeRuntime.ns.
        ZKMetaLoader metaLoader = new ZKMetaLoader();
        metaLoader.setConnectString(conf.getMetaString());
        NameService ns = new NameService(conf.getCluster());
        ns.setMetaLoader(metaLoader);

        pipeRuntime.ns = ns;
        pipeRuntime.reConnectMaxTimes = conf.getReConnectMaxTimes();
        pipeRuntime.sessionIdProvider = conf.getSessionProvider();
        // continueConfig runs before start, so subclass configuration is in place when the
        // connection flow begins.
        continueConfig(conf);
        start(conf);
    }

    /**
     * 模板方法 在配置完成后执行
     */
    public abstract void start(BigPipeConf conf);

    /**
     * 钩子方法 在内部config后续处理配置方法
     */
    protected abstract void continueConfig(BigPipeConf conf);

    /**
     * 钩子方法，根据pipelet或队列名查找要连接的地址。
     */
    protected abstract InetAddress lookupAddr(NameService ns, String pipeName)
        throws NameResolveException, KeeperException, QueueLocateException;

    /**
     * 钩子方法，安全的关闭所有连接，保证socket连接是关闭的。
     */
    protected abstract void safeCloseTcpConnect();

    /**
     * 钩子方法，等待下次重连。
     */
    protected abstract void waitingForConnect(int cnt);

    /**
     * 钩子方法 连接一个session的流，是session-aware的
     */
    protected abstract SessionSocketStream openStream(InetAddress addr, SocketConf conf)
        throws IOException;

    /**
     * 钩子方法，处理决定fastfail 如果决定fastfail，都直接走失败流程。
     */
    protected abstract void handleFastFailed(boolean fastFailFlag);

    /**
     * 壳子方法。 先关闭已有连接，再重新连接。
     */
    protected final void buildConnect(boolean init, SocketConf conf) {
        // 关闭连接 连接未打开将会被忽略
        safeCloseTcpConnect();
        // 执行连接动作
        doConnect(init, conf);
    }

    /**
     * Each pass counts as one attempt whether it fails at lookup, at socket open or at the
     * handshake. zkCount only feeds the log messages.
     */
    private void doConnect(boolean init, SocketConf conf) {
        NameService ns = pipeRuntime.ns;
        int cnt = 0;
        int connectSessionFailedCount = 0;  //连接session出错后，下次连接时刷新session id
        InetAddress addr = null;
        String pipeletOrQueueName = getPipeletOrQueueName();
        int zkCount = 0;
        int maxReConnectTimes = pipeRuntime.reConnectMaxTimes;

        // An initial connect is capped at 5 attempts so startup fails fast. With reConnectMaxTimes
        // of 10, init allows 5 attempts and a later reconnect allows 10. With 0, the loop never
        // runs.
        if (init) {
            maxReConnectTimes = pipeRuntime.reConnectMaxTimes > 5 ? 5
                : pipeRuntime.reConnectMaxTimes;
            if (pipeRuntime.reConnectMaxTimes < 3600) {
                LOGGER.info("you should configure reConnectMaxTimes more than 3600");
            }
        }

        LOGGER.info("start to doConnect...");

        while (cnt < maxReConnectTimes) {
            // Shutdown is checked once per attempt, so a stop request ends the loop without
            // running handleFastFailed.
            if (lifeController.isShutDown()) {
                LOGGER.info("user set shut down when doConnect, bye.");
                return;
            }

            //1. zk获取对应管道器地址
            try {
                LOGGER.info("start to lookup for " + pipeletOrQueueName);
                // Each of the three catches waits through waitingForConnect(cnt) and counts the
                // attempt before retrying, so the subclass can lengthen its wait as cnt grows.
                addr = lookupAddr(ns, pipeletOrQueueName);
                LOGGER.info("after lookup for " + pipeletOrQueueName);
            } catch (NameResolveException e) {
                LOGGER.error("get address from zk error,may be invalid parameters.", e);
                waitingForConnect(cnt);
                LOGGER.info("get address from zk error, zkCount= {}", zkCount);
                zkCount++;
                cnt++;
                continue;
            } catch (KeeperException e) {
                LOGGER.error("get address from zk error,may be lost zookeeper server.", e);
                waitingForConnect(cnt);
                LOGGER.info("may be lost zookeeper server,zkCount= {}", zkCount);
                zkCount++;
                cnt++;
                continue;
            } catch (Exception e) {
                LOGGER.error("get address from zk error,unknown error.", e);
                waitingForConnect(cnt);
                LOGGER.info("unknown error,zkCount= {}", zkCount);
                zkCount++;
                cnt++;
                continue;
            }

            //2.根据地址，打开socket连接
            SessionSocketStream sessionStream = null;
            // A null address skips the socket and handshake steps and goes straight to the next
            // attempt without any wait.
            if (addr != null) {
                try {

                    LOGGER.info("open socket " + pipeletOrQueueName);
                    sessionStream = openStream(addr, conf);

                    // lookupAddr must return a QueueAddress for queue type and a TopicAddress
                    // otherwise. A mismatched cast throws ClassCastException, which the
                    // IOException catch does not handle.
                    if (getType() == PIPE_TYPE.QUEUE.ordinal()) {
                        QueueAddress queueAddress = (QueueAddress) addr;
                        // Only one of the two names is set. connectSession relies on this: a
                        // non-empty queueName skips the handshake, and topicName goes into the
                        // connect command.
                        pipeRuntime.queueName = queueAddress.getQueueName();
                        pipeRuntime.topicName = null;
                    } else {
                        TopicAddress topicAddress = (TopicAddress) addr;
                        pipeRuntime.topicName = topicAddress.getStripe().getName();
                        pipeRuntime.queueName = null;
                    }

                    LOGGER.info("doconnect ok, opened socket,try times:" + cnt);
                } catch (IOException e) {
                    // The failed stream stays null, so the handshake step is skipped and the
                    // attempt ends after a 200 ms pause.
                    LOGGER.error("doConnect error. try times:" + cnt, e);
                    safeCloseTcpConnect();
                    LOGGER.info("socket error,sleep 200ms");
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e1) {
                    }
                }

                //3.连接session
                if (sessionStream != null) {
                    try {
                        LOGGER.info("hand shake with bigpipe. " + pipeletOrQueueName);
                        // The first connect always asks for a fresh session id. A reconnect keeps
                        // the current id until one handshake in this loop has failed, and from
                        // then on asks for a fresh id on every attempt.
                        pipeRuntime.refreshSessionId = init || connectSessionFailedCount > 0;
                        if (!init && pipeRuntime.refreshSessionId) {
                            LOGGER.info("It will refresh sesion id");
                        }
                        sessionStream.connectSession(pipeRuntime, pipeletInfo);
                        // Success returns at once and leaves the new connection open.
                        return;
                    } catch (Exception e) {
                        connectSessionFailedCount++;
                        LOGGER.error("create session error, cnt= " + cnt, e);
                        safeCloseTcpConnect();
                        LOGGER.info("create session,sleep 200ms");
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e1) {
                        }
                    }
                }
            }
            cnt++;
        }

        // 如果用足重连次数仍然不能连接成功，立即fastfail。
        LOGGER.info(
            "try to create bigpipe session failed for {} times,fast failed all request.", cnt);
        // Only the initial connect turns exhaustion into an exception. Later reconnects mark the
        // client as fast-failed instead.
        if (init) { // iterate times exceed user setting.
            throw new RuntimeException("connect failed .");
        }
        handleFastFailed(true);
    }

    /**
     * 拼装 pipeletName or queueName
     *
     * @return
     */
    protected String getPipeletOrQueueName() {
        // A queue uses the configured queue name. A topic uses the pipelet name when it is
        // non-empty, otherwise pipe and pipelet id joined by an underscore, for example pipe "p1"
        // and id 3 give "p1_3".
        if (getType() == PIPE_TYPE.QUEUE.ordinal()) {
            return pipeletInfo.getQueue();
        } else {
            if (pipeletInfo.getPipeletName() != null && pipeletInfo.getPipeletName().length() > 0) {
                return pipeletInfo.getPipeletName();
            } else {
                return pipeletInfo.getPipe() + "_" + pipeletInfo.getPipeletId();
            }
        }
    }

}

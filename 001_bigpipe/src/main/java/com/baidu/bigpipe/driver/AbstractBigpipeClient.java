/*
 * Base for Bigpipe publishing clients. It holds the converters, the log id generator and the
 * socket and Bigpipe settings, and builds the asynchronous publisher on init; a subclass only
 * supplies the publish strategy. Call setConf, and setLogIdGen if needed, before init, because
 * init hands both to the publisher. shutDown stops the publisher and lets init run again on the
 * same instance.
 */
package com.baidu.bigpipe.driver;

import com.baidu.bigpipe.driver.converter.pub.JsonMessageConverter;
import com.baidu.bigpipe.driver.converter.pub.MessageConverter;
import com.baidu.bigpipe.driver.converter.pub.StringMessageConverter;
import com.baidu.bigpipe.protocol.BigpipePackBuilder;
import com.baidu.bigpipe.protocol.DefaultBigpipePackBuilder;
import com.baidu.bigpipe.protocol.LogIdGen;
import com.baidu.bigpipe.protocol.SequenceLogIdGen;
import com.baidu.bigpipe.transport.conf.BigPipeConf;
import com.baidu.bigpipe.transport.conf.SocketConf;
import com.baidu.bigpipe.transport.pub.AsynchronousPublisher;
import com.baidu.bigpipe.transport.pub.AsynchronousPublisherImpl;
import com.baidu.bigpipe.transport.pub.PublishStrategy;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractBigpipeClient {

    protected MessageConverter converter = new JsonMessageConverter();

    protected MessageConverter stringConverter = new StringMessageConverter();

    protected PublishStrategy pubStrategy;

    protected LogIdGen logIdGen = new SequenceLogIdGen();

    protected AsynchronousPublisher publisher;

    protected BigPipeConf conf;

    /**
     * Starts from SocketConf defaults and reaches the publisher only when init creates one.
     */
    protected SocketConf socketConf = new SocketConf();

    /**
     * Guards this client against a second init of itself, until shutDown clears it.
     */
    private final AtomicBoolean intialized = new AtomicBoolean(
                                                                      false);

    public MessageConverter getConverter() {
        return converter;
    }

    public void setConverter(MessageConverter converter) {
        this.converter = converter;
    }

    public BigPipeConf getConf() {
        return conf;
    }

    public void setConf(BigPipeConf conf) {
        this.conf = conf;
    }

    public LogIdGen getLogIdGen() {
        return logIdGen;
    }

    public void setLogIdGen(LogIdGen logIdGen) {
        this.logIdGen = logIdGen;
    }

    /**
     * Each call returns a new, empty builder with the default buffer size, so builders are never
     * shared between calls.
     */
    public final BigpipePackBuilder newBigpipePackBuilder() {
        return new DefaultBigpipePackBuilder();
    }

    public void init() {
        // Checked before the flag is touched, so a missing conf leaves the client uninitialized
        // and init can simply be retried.
        if (conf == null) {
            throw new RuntimeException(
                                       "you should configure bigpipe info.");
        }
        // A second init of this client throws until shutDown is called.
        if (intialized.compareAndSet(false, true)) {
            // A publisher set by a subclass or kept from an earlier init is reused as-is, and
            // createPublishStrategy and socketConf are then not applied.
            if (publisher == null) {
                AsynchronousPublisherImpl tmp = new AsynchronousPublisherImpl();
                tmp.setPubStrategy(createPublishStrategy());
                tmp.setSocketConf(socketConf);
                publisher = tmp;
            }
            publisher.applyMessageIdGen(logIdGen);
            // If this throws, the flag stays set, so shutDown must run before init is tried again.
            publisher.init(conf);
        } else {
            throw new RuntimeException("Client already called initialzed, do not call again.");
        }
    }

    public void shutDown() {
        if (publisher != null) {
            // The publisher object is kept, so a later init re-inits this same instance.
            publisher.shutDown();
        }
        // Clearing the flag allows init to be called again on this client.
        intialized.compareAndSet(true, false);
    }

    protected abstract PublishStrategy createPublishStrategy();

}

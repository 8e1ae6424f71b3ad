/*
 * Starts a queue subscriber from the values given to the setters, so every setter must run before
 * init. Unlike the pipelet subscriber, no position store takes part, and the listener is handed
 * over as it is, without a wrapper.
 */
package com.baidu.bigpipe.driver;

import com.baidu.bigpipe.driver.converter.sub.MessageBodyConverter;
import com.baidu.bigpipe.transport.conf.BigPipeConf;
import com.baidu.bigpipe.transport.queue.AsynchronousQueueSubscriberBioImpl;
import com.baidu.bigpipe.transport.sub.PipeletIdAwareBigpipeMessageListener;

/**
 * Subscribes the queue of the conf through an AsynchronousQueueSubscriberBioImpl.
 */
public class DefaultQueueListenerSubscriber implements QueueListenerSubscriber {

    private BigPipeConf conf;
    private MessageBodyConverter bodyConverter;
    private PipeletIdAwareBigpipeMessageListener messageListener;
    private AsynchronousQueueSubscriberBioImpl subscriber;

    public void setConf(BigPipeConf conf) {
        this.conf = conf;
    }

    public void setBodyConverter(MessageBodyConverter bodyConverter) {
        this.bodyConverter = bodyConverter;
    }

    public void setMessageListener(PipeletIdAwareBigpipeMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public void init() {
        subscriber = new AsynchronousQueueSubscriberBioImpl();
        subscriber.setBigPipeConf(conf);
        subscriber.setBodyConverter(bodyConverter);
        subscriber.setQueueListener(messageListener);
        // Called last, once the conf, converter and listener have been handed over.
        subscriber.startSubscribe();
    }

    @Override
    public void shutDown() {
        // Throws NullPointerException if init never ran, since subscriber is only assigned there.
        subscriber.shutDown();
    }
}

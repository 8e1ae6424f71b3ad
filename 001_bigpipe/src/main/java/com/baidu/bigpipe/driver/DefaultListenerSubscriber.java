/*
 * Builds a transport subscriber from the values given to the setters, so every setter must run
 * before init. init hands the subscriber the converter and store, then starts it with a listener
 * that wraps the user's listener. Each delivered batch goes to messageListener first, and only
 * after that is its startPoint stored. A batch whose handler throws therefore leaves the stored
 * position where it was.
 */
package com.baidu.bigpipe.driver;

import com.baidu.bigpipe.driver.converter.sub.MessageBodyConverter;
import com.baidu.bigpipe.position.store.SubcribePositionStore;
import com.baidu.bigpipe.transport.conf.BigPipeConf;
import com.baidu.bigpipe.transport.sub.AsynchronousSubscriberBioImpl;
import com.baidu.bigpipe.transport.sub.BigpipeMessageListener;

import java.util.List;

/**
 * Subscribes a pipelet through an AsynchronousSubscriberBioImpl. After the listener has handled a
 * batch, its position goes to the position store, when one is set.
 */
public class DefaultListenerSubscriber implements ListenerSubscriber {

    private BigPipeConf conf;
    private SubcribePositionStore positionStore;
    private MessageBodyConverter bodyConverter;
    private BigpipeMessageListener messageListener;
    private AsynchronousSubscriberBioImpl subscriber;

    public void setConf(BigPipeConf conf) {
        this.conf = conf;
    }

    public void setPositionStore(SubcribePositionStore positionStore) {
        this.positionStore = positionStore;
    }

    public void setBodyConverter(MessageBodyConverter bodyConverter) {
        this.bodyConverter = bodyConverter;
    }

    public void setMessageListener(BigpipeMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    @Override
    public void init() {
        // A new subscriber is built on each init, and shutDown acts on whichever one init built
        // last.
        subscriber = new AsynchronousSubscriberBioImpl();
        subscriber.setBodyConverter(bodyConverter);
        subscriber.setPositionStore(positionStore);
        subscriber.startSubscribe(new BigpipeMessageListener() {
            @Override
            public void handle(List<Object> deliverList, long startPoint) {
                messageListener.handle(deliverList, startPoint);
                // A null store still lets batches reach the listener; they are just not recorded.
                if (positionStore != null) {
                    positionStore.store(startPoint);
                }
            }
        }, conf);
    }

    @Override
    public void shutDown() {
        // Throws NullPointerException if init has not run, since subscriber is only set there.
        subscriber.shutDown();
    }
}

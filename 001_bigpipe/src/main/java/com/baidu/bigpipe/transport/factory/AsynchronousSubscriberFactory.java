/*
 * Declares a factory that builds an AsynchronousSubscriber from a message body converter and a
 * subscribe position store.
 */
package com.baidu.bigpipe.transport.factory;

import com.baidu.bigpipe.driver.converter.sub.MessageBodyConverter;
import com.baidu.bigpipe.position.store.SubcribePositionStore;
import com.baidu.bigpipe.transport.sub.AsynchronousSubscriber;

public interface AsynchronousSubscriberFactory {

    public AsynchronousSubscriber factory(MessageBodyConverter converter, SubcribePositionStore sps);
}

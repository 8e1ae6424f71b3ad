/*
 * Declares a no-argument factory that creates AsynchronousQueueSubscriber instances.
 */
package com.baidu.bigpipe.transport.factory.queue;

import com.baidu.bigpipe.transport.queue.AsynchronousQueueSubscriber;

public interface AsynchronousQueueSubscriberFactory {
    
    public AsynchronousQueueSubscriber factory();
}

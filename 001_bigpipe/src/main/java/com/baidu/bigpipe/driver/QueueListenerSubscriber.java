package com.baidu.bigpipe.driver;

/**
 * A queue-oriented subscriber.
 * <p>
 * When the subscriber receives messages, it pass them to the Queue.
 * 
 */
public interface QueueListenerSubscriber {
    
    /**
     * Starts the subscriber. Pair it with shutDown to stop it.
     */
    void init();
    
    /**
     * Stop the subscriber.
     */
    void shutDown();
}

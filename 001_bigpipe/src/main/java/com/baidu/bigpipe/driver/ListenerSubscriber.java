package com.baidu.bigpipe.driver;

/**
 * A listener-oriented subscriber.
 * <p>
 * When the subscriber receives messages, it pass them to {@link MessageListener}.
 * 
 */
public interface ListenerSubscriber {
    
    /**
     * Starts the subscriber. Pair it with shutDown to stop it.
     */
    void init();
    
    /**
     * Stop the subscriber.
     */
    void shutDown();
}

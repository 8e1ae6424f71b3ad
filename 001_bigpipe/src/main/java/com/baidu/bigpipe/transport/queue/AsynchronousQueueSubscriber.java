package com.baidu.bigpipe.transport.queue;

/**
 * 异步订阅器接口.
 *
 */
public interface AsynchronousQueueSubscriber {
    
    /**
     * 开始订阅.
     */
    void startSubscribe();
    
    /**
     * 进程关闭时调用.
     * 场景是进程完整关闭.
     */
    void shutDown();
}

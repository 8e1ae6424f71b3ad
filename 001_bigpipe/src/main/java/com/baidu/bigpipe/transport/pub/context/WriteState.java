package com.baidu.bigpipe.transport.pub.context;

/**
 * 写线程状态.
 *
 */
public enum WriteState {
    /**
     * 写数据中间状态.
     */
    Writing,
    
    /**
     * 当前整个Socket流写完.
     */
    Finish,
    
    /**
     * 没有任务.
     */
    NoTask,
    
    /**
     * 系统错误,重连.
     */
    Error;
}

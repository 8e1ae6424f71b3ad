package com.baidu.bigpipe.transport.pub.context;

/**
 * 读线程状态.
 *
 */
public enum ReadState {
    
    /**
     * 数据读取中.
     */
    Reading,
    
    /**
     * 数据读到了尽头.
     */
    ReadEOF,
    
    /**
     * 整个Socket流读取完成,即读线程可以正常退出.
     */
    Finish,
    
    /**
     * 读取数据时发生异常(包括对端错误关闭),整个链接需要重新建立.
     */
    Error;
}

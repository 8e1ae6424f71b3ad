package com.baidu.bigpipe.transport.pub.context;

import java.nio.ByteBuffer;

/**
 * 抽象读取上下文.
 *
 */
public final class ReadContext {

    /**
     * 缓存.
     */
    private ByteBuffer buf;
    
    /**
     * 是否时头部.
     */
    private boolean isHeader = true;
    
    /**
     * 读线程完成读取即将通知发送线程.
     */
    private boolean complete = false;
    
    /**
     * 输入流是否结束.
     */
    private boolean end = false;
    
    /**
     * 是否是输入流结束.
     *
     * @return boolean
     */
    public boolean isEOF() {
        // None of the fields is volatile or synchronized. Another thread is only guaranteed to see
        // setEnd and the other setters through outside synchronization.
        return end;
    }
    
    /**
     * 设置输入流结束.
     *
     * @param val
     *            新状态
     */
    public void setEnd(boolean val) {
        this.end = val;
    }
    
    /**
     * 是否完成.
     *
     * @return 标记
     */
    public boolean isComplete() {
        return complete;
    }
    
    /**
     * 设置完成标志.
     *
     * @param complete
     *            完成标志
     */
    public void setComplete(boolean complete) {
        this.complete = complete;
    }
    
    /**
     * 获取盛放目前接收的头数据缓存.
     *
     * @return 缓存
     */
    public ByteBuffer getBuf() {
        // Null until setBuf is called. The field keeps the reference passed in, so later changes
        // to that buffer show here.
        return buf;
    }
    
    /**
     * 设置盛放目前接收的头数据缓存.
     *
     * @param buf
     *            头缓存
     */
    public void setBuf(ByteBuffer buf) {
        this.buf = buf;
    }
    
    /**
     * 是否正在接收头部.
     *
     * @return 是否正在接收头部
     */
    public boolean isHeader() {
        // Starts true, so a fresh context expects a header before any body.
        return isHeader;
    }
    
    /**
     * 设置是否正在接收头部.
     *
     * @param isHeader
     *            是否正在接收头部
     */
    public void setHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }
}

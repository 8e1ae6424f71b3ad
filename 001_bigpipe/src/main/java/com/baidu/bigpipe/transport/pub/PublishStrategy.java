package com.baidu.bigpipe.transport.pub;

import com.baidu.bigpipe.protocol.LogIdGen;
import com.baidu.bigpipe.protocol.SessionIdProvider;
import com.baidu.bigpipe.transport.TransportStrategy;
import com.baidu.bigpipe.transport.pub.context.WriteTask;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 发送策略.<br>
 *
 */
public interface PublishStrategy extends TransportStrategy {

    /**
     * 提交发送的消息.<br>
     *
     * @param msg 需要发送的消息
     */
    void submitMessage(Message msg);

    /**
     * 提交一批需要发送的消息.<br>
     *
     * @param msgList 需要发送的消息
     * @param futrue 消息的发送结果。
     */
    void submitMessage(List<Message> msgList, InternalFutrue futrue);

    /**
     * 返回下一个写任务.<br>
     * <p>如果当前没有可写的消息，则返回NULL。</p>
     * @param idGen log id 生成工具
     * @param messageId session内部的message id
     * @param sessionId session id
     * @param topicName topic name
     * @return 下一个需要写入的任务。
     */
    WriteTask getNextTask(LogIdGen idGen, long messageId, 
            String sessionId, String topicName);

    /**
     * 关闭处理。
     * @param sessionIdProvider 用于获取session id.
     */
    void handleShutDown(SessionIdProvider sessionIdProvider);
    
    /**
     * 发送完成处理
     * @param buf 收到的应答数据
     * @param sessionIdProvider 用于获取session id.
     * 
     */
    void finishPub(ByteBuffer buf, SessionIdProvider sessionIdProvider);

    /**
     * 快速失败处理
     * @param sessionIdProvider 用于获取session id.
     * 
     */
    void fastFailed(SessionIdProvider sessionIdProvider);

    /**
     * 获取一个发送权限
     * @throws InterruptedException 被中断
     */
    void accqireToken() throws InterruptedException;

    /**
     * 释放权限
     */
    void releaseToken();
    
    /**
     * 获取多个发送权限
     * @param count 权限个数
     * @throws InterruptedException 被中断
     */
    void accqireToken(int count) throws InterruptedException;

    /**
     * 释放权限
     */
    void releaseToken(int count);

    /**
     * 获取当前运行中的task数量
     */
    int getCurrentTaskCount();
    
    /**
     * 处理等待或发送超时
     * @param sessionIdProvider session id provider
     */
    boolean handlePubTimeout(SessionIdProvider sessionIdProvider);
}

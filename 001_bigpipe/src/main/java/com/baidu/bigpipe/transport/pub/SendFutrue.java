package com.baidu.bigpipe.transport.pub;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 提供同步的Future获取
 *
 */
public interface SendFutrue {
    /**
     * 无限期阻塞等待直到消息发送完成
     * @return 发送失败的消息。
     * @throws InterruptedException 被中断
     */
    List<Object> get() throws InterruptedException;

    /**
     * 在给定的超时时间内阻塞
     * @param timeout 超时时间
     * @param unit 超时时间单位
     * @return  发送失败的消息。
     * @throws InterruptedException 被中断
     * @throws TimeoutException 等待超时
     */
    List<Object> get(long timeout, TimeUnit unit)
            throws InterruptedException, TimeoutException;
    
    /**
     * 获取错误原因.<br>
     * @return 错误原因.
     */
    String getError();
    
    /**
     * 获取发送用的session id
     * @return session id
     */
    String getSessionId();
}

package com.baidu.bigpipe.transport.pub;

import java.util.List;

/**
 * 内部发送结果的trigger.<br>
 * <p>此trigger的调用将在IO线程中，所以需要快速返回</p>
 *
 */
public interface InternalFutrue {
    /**
     * 返回发送结果.<br>
     * @param failedList 发送失败的消息集合
     * @param failReason 失败原因， null 表示没有失败原因
     * @param sessionId session id
     */
    void trigger(List<Message> failedList, String failReason, String sessionId);
}

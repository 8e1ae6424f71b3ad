/*
 * Queues publish requests and hands them to the I/O loop one message at a time, tracking each
 * request until all of its messages are acknowledged, failed or timed out. Both submitMessage
 * forms wrap messages in a PubTask on a queue; getNextTask first continues running tasks that
 * still have unsent messages and only then starts a queued one, subject to the concurrency limit
 * set to 2000 in the constructor. Each message is packed with the receipt id
 * "groupLogId.messageLogId", which handleFinish splits to find its task. Tokens are released per
 * message on acknowledgement, failure and timeout, and each task's future is triggered once with
 * the messages that did not succeed.
 */
package com.baidu.bigpipe.transport.pub;

import com.baidu.bigpipe.protocol.LogIdGen;
import com.baidu.bigpipe.protocol.SessionIdProvider;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol;
import com.baidu.bigpipe.transport.NSHead;
import com.baidu.bigpipe.transport.pub.context.WriteTask;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.Adler32;

/**
 * 组发送 注意：1。异步 2。 由于分组，有可能一个任务里的小任务的发送时间差距较大
 * 
 */
public class GroupPublishStrategy extends AbstractPublishStrategy implements
        PublishStrategy {

    /**
     * Submitted tasks not yet started; the waiting-timeout scan reads from the head and stops at
     * the first task that has not expired.
     */
    private BlockingQueue<PubTask> taskQueue = new LinkedBlockingQueue<PubTask>();

    /**
     * Running tasks keyed by group log id; LinkedHashMap keeps start order, so getNextTask serves
     * the oldest task with unsent messages first.
     */
    private Map<String, PubTask> runingMap = new LinkedHashMap<String, PubTask>();

    // 任务,表示submitMessage的一次调用
    private static class PubTask {
        public List<Message> list = new LinkedList<Message>();

        public InternalFutrue futrue;

        public String logId;

        // 提交时间
        public long pubTime;

        // 发送时间(拆分后)
        public long writeTime;

        /**
         * Counts how many messages were handed out, not how many were acknowledged; finList tracks
         * those.
         */
        public int index = 0;// 指向下一个未发送的Message

        public List<String> finList = new LinkedList<String>(); // 已经发送成功的message的logid
    }

    public GroupPublishStrategy() {
        super.setMaxConcurrent(2000);
    }

    @Override
    public void submitMessage(Message msg) {
        PubTask pt = new PubTask();
        pt.pubTime = System.currentTimeMillis();
        pt.list.add(msg);
        pt.futrue = msg.future;
        pt.logId = msg.getLogId();
        taskQueue.offer(pt);
    }

    @Override
    public void submitMessage(List<Message> msgList, InternalFutrue futrue) {
        PubTask pt = new PubTask();
        pt.pubTime = System.currentTimeMillis();
        // The list form sets no logId, so getNextTask generates one when the task starts; the
        // caller's list is used as is.
        pt.list = msgList;
        pt.futrue = futrue;
        taskQueue.offer(pt);
    }

    @Override
    public WriteTask getNextTask(LogIdGen idGen, long messageId,
            String sessionId, String topicName) {
        Message msg = null;
        String groupLogId = null;
        // Continuing a running task takes precedence over starting a new one, so a large group is
        // sent before later queued tasks begin.
        for (String logId : runingMap.keySet()) {
            PubTask pt = runingMap.get(logId);
            if (pt.index >= pt.list.size()) {
                continue;
            }
            groupLogId = pt.logId;
            msg = pt.list.get(pt.index);
            pt.index++;
            pt.writeTime = System.currentTimeMillis();
            break;
        }
        if (msg == null) {
            // canRunTask enforces the concurrency limit; registerRunTask counts the task as
            // running until unRegisterRunTask on completion, failure or timeout.
            if (!super.canRunTask()) {
                return null;
            }
            PubTask pt = taskQueue.poll();
            if (pt == null) {
                return null;
            }
            super.registerRunTask();
            if (pt.logId == null) { // 没有log id时生成一个
                pt.logId = idGen.genId() + "";
            }
            groupLogId = pt.logId;
            runingMap.put(pt.logId, pt);
            // index 从0开始,标识哪条消息被发送
            msg = pt.list.get(pt.index);
            pt.writeTime = System.currentTimeMillis();
            pt.index++;
        }
        WriteTask task = new WriteTask();
        // log id = {group logid}.{message logid}
        task.setLogId(groupLogId + "." + msg.getLogId());
        task.setBuf(packMessage(msg, task.getLogId(), messageId, sessionId,
                topicName));
        task.setSessionMessageId(messageId);
        return task;
    }

    @Override
    public void handleShutDown(SessionIdProvider sessionIdProvider) {
        // Running tasks are failed with their unacknowledged messages, then every queued task is
        // failed with its whole list.
        fastFailedRunning(sessionIdProvider);
        while (taskQueue.peek() != null) {
            PubTask pt = taskQueue.poll();
            pt.futrue.trigger(pt.list, "shut down",
                    sessionIdProvider.getSessionId(false));
        }
    }

    @Override
    public void fastFailed(SessionIdProvider sessionIdProvider) {
        fastFailedRunning(sessionIdProvider);
    }

    @Override
    protected void fastFailedRunning(SessionIdProvider sessionIdProvider) {
        // One token is released per message of each running task not yet acknowledged, as
        // handleFinish released the others. Only those messages are reported as failed.
        int needRelease = 0;
        for (String logId : runingMap.keySet()) {
            PubTask pt = runingMap.get(logId);
            // 发送失败的是总共的 减去已经发送成功的。
            List<Message> failedList = collectFailedTaskFromTask(pt);
            needRelease += pt.list.size() - pt.finList.size();
            pt.futrue.trigger(failedList, "io error.",
                    sessionIdProvider.getSessionId(false));
            super.unRegisterRunTask();
        }
        super.releaseToken(needRelease);
        // Cleared after the loop so the key set is not modified while being iterated.
        runingMap.clear();
    }

    @Override
    protected void handleFinish(String logId, long status,
            SessionIdProvider sessionIdProvider) {
        // Splitting 7001.a yields group 7001 and message a.
        String[] logIdArray = logId.split("\\.");
        String groupLogId = logIdArray[0];
        PubTask pt = runingMap.get(groupLogId);
        // A reply for a task already failed or timed out is ignored and releases no token, since
        // those paths released them already.
        if (pt == null) {
            return;
        }
        pt.finList.add(logIdArray[1]);
        // The task completes when acknowledgements equal its message count; the future then gets
        // an empty failed list and a null reason.
        if (pt.finList.size() == pt.list.size()) {
            // 任务已经完成
            runingMap.remove(groupLogId);
            super.unRegisterRunTask();
            List<Message> failed = Collections.emptyList();
            pt.futrue.trigger(failed, null,
                    sessionIdProvider.getSessionId(false));
        }
        super.releaseToken();
    }

    private List<Message> collectFailedTaskFromTask(PubTask pt) {
        List<Message> list = new LinkedList<Message>();
        for (Message m : pt.list) {
            // A message counts as failed when its log id is missing from the acknowledged list.
            if (pt.finList.indexOf(m.getLogId()) < 0) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * 提供的消息包的格式<br>
     * 1. 36 字节，NSHead 协议头<br>
     * 2. 4 字节，消息头长度<br>
     * 3. 消息头，对应 BigpipeCommand<br>
     * 4. 消息体；未打包的消息前面另有 4 字节总长度和 4 字节消息体长度<br>
     * 
     * @param msg
     */
    private ByteBuffer packMessage(Message msg, String logId,
            long messageId, String sessionId, String topicName) {
        // 首先将消息头部分编码, 暂不包含 NSHead 部分
        BigpipePBProtocol.BigpipeCommand.Builder cmd = BigpipePBProtocol.BigpipeCommand.newBuilder();
        cmd.setType(BigpipePBProtocol.BigpipeCommand.CommandType.BMQ_SEND);
        BigpipePBProtocol.MessageCommand.Builder msgCmd = cmd.getMessageBuilder();
        msgCmd.setDestination(topicName);
        msgCmd.setNoDup(false);
        // 设置客户端内重发的id
        msgCmd.setSessionMessageId(messageId);
        msgCmd.setReceiptId(logId);
        msgCmd.setSessionId(sessionId);
        if (!msg.packedMessage) {
            // An unpacked body is preceded by two 4-byte lengths, so a 100-byte body gives a
            // message length of 108 and a buffer of 40 plus the command length plus 108.
            msgCmd.setMessageLength(8 + msg.getBody().length);
        } else {
            msgCmd.setMessageLength(msg.getBody().length);
        }

        byte[] cmdBuff = cmd.build().toByteArray();

        // 36 NSHead, 4 cmdlen.
        ByteBuffer bbf = ByteBuffer.allocate(40 + cmdBuff.length
                + (int) msgCmd.getMessageLength());
        // Little-endian order applies to every length integer written into the buffer.
        bbf.order(ByteOrder.LITTLE_ENDIAN);

        // 暂时留一初始的位置，以方便写入 NSHead
        bbf.position(NSHead.HEAD_LEN);
        bbf.putInt(cmdBuff.length);
        bbf.put(cmdBuff);

        if (!msg.packedMessage) {
            bbf.putInt((int) msgCmd.getMessageLength());
            bbf.putInt(msg.getBody().length);
            bbf.put(msg.getBody());
        } else {
            bbf.put(msg.getBody());
        }

        NSHead header = NSHead.factory(getProvider());
        // The NSHead body length excludes the header itself: command length, its 4-byte prefix and
        // the message length.
        header.setBodyLen(cmdBuff.length + 4 + (int) msgCmd.getMessageLength());

        Adler32 checksum = new Adler32();
        byte[] msgBuf = bbf.array();
        // The Adler32 checksum covers exactly the bytes after the header and is stored in the
        // header's reserved field.
        checksum.update(msgBuf, NSHead.HEAD_LEN, (int) header.getBodyLen());
        header.setReserved((int) checksum.getValue());
        // 将 NSHead 写入预留的位置
        System.arraycopy(header.toBytes(), 0, msgBuf, 0, NSHead.HEAD_LEN);
        // Flipping sets the limit to the bytes written and the position to 0, ready for channel
        // writes.
        bbf.flip();
        return bbf;
    }

    @Override
    public int getCurrentTaskCount() {
        return runingMap.size();
    }

    @Override
    public boolean handlePubTimeout(SessionIdProvider sessionIdProvider) {
        boolean hasTimeout = false;
        // A task expires when its submit or last-send time is at or before now minus the I/O
        // timeout; with a 3000 ms timeout at time 10000 the cutoff is 7000.
        long topTime = System.currentTimeMillis() - socketConf.getIoTimeout();
        // The non-short-circuit OR makes both checks run even when the first already found a
        // timeout.
        hasTimeout = hasTimeout | handleWaitingTimeout(topTime, sessionIdProvider);
        hasTimeout = hasTimeout | handleRunningTimeout(topTime, sessionIdProvider);
        return hasTimeout;
    }

    private boolean handleWaitingTimeout(long topTime, 
            SessionIdProvider sessionIdProvider) {
        boolean hasTimeout = false;
        PubTask pt = null;
        while (null != (pt = taskQueue.peek()) && pt.pubTime <= topTime) {
            hasTimeout = true;
            taskQueue.poll();            
            int needRelease = pt.list.size();
            pt.futrue.trigger(pt.list, "timeout, waiting to send", 
                    sessionIdProvider.getSessionId(false));
            // Queued tasks were never registered as running, so only their tokens, one per
            // message, are released.
            super.releaseToken(needRelease);
        }
        return hasTimeout;
    }

    private boolean handleRunningTimeout(long topTime, 
            SessionIdProvider sessionIdProvider) {
        boolean hasTimeout = false;
        // Expired keys are collected and removed after the loop to avoid modifying the map while
        // iterating it.
        List<String> removeList = new LinkedList<String>();
        for (String logId : runingMap.keySet()) {
            PubTask pt = runingMap.get(logId);
            // writeTime is refreshed each time any message of the task is sent, so a task that
            // keeps sending is not timed out as a whole.
            if (pt.writeTime <= topTime) {
                hasTimeout = true;
                List<Message> failedList = collectFailedTaskFromTask(pt);
                int needRelease = pt.list.size() - pt.finList.size();
                pt.futrue.trigger(failedList, "timeout,sending,logid is " 
                        + logId, sessionIdProvider.getSessionId(false));
                super.releaseToken(needRelease);
                removeList.add(logId);
            }
        }
        for (String logId : removeList) {
            super.unRegisterRunTask();
            runingMap.remove(logId);
        }
        return hasTimeout;
    }

}

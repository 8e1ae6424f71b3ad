/*
 * Adds flow control and ack decoding to publish strategies. A semaphore of taskLimitCount permits
 * caps the messages in flight: publishers take permits with a 5-second timeout and return them
 * through releaseToken. finishPub decodes one length-prefixed protobuf ack and passes its receipt
 * id and status to the subclass's handleFinish. When the frame or command is not a valid ack, it
 * calls fastFailedRunning instead. A plain counter limits concurrently running tasks to
 * maxConcurrent.
 */
package com.baidu.bigpipe.transport.pub;

import com.baidu.bigpipe.protocol.SessionIdProvider;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol;
import com.baidu.bigpipe.transport.NHeadTransportStrategy;
import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractPublishStrategy extends NHeadTransportStrategy
                                                                            implements
                                                                            PublishStrategy {

    private static final Logger MESSAGEID_LOGGER = LoggerFactory
                                                         .getLogger("bigpipe.topic.messageid.log");

    private static final Logger LOGGER = LoggerFactory
                                               .getLogger(AbstractPublishStrategy.class);

    private int taskLimitCount = 20000;

    private Semaphore taskLimit = new Semaphore(taskLimitCount);

    private int maxConcurrent = 1;

    /**
     * A plain int with no synchronization, changed only by registerRunTask and unRegisterRunTask.
     */
    private int conCurrent = 0;

    /**
     * Milliseconds; there is no setter.
     */
    private int acquireTimeout = 5 * 1000;

    public int getTaskLimitCount() {
        return taskLimitCount;
    }

    public void setTaskLimitCount(int taskLimitCount) {
        this.taskLimitCount = taskLimitCount;
        // Replaces the semaphore, so set this before any token is taken; permits held on the old
        // semaphore are not carried over.
        taskLimit = new Semaphore(taskLimitCount);
    }

    public int getMaxConcurrent() {
        return maxConcurrent;
    }

    public void setMaxConcurrent(int maxConcurrent) {
        this.maxConcurrent = maxConcurrent;
    }

    @Override
    public void accqireToken() throws InterruptedException {
        if (!taskLimit.tryAcquire(acquireTimeout, TimeUnit.MILLISECONDS)) {
            // A timeout surfaces as an unchecked RuntimeException, not as a PushException.
            throw new RuntimeException("wait to pub timeout");
        }
    }

    @Override
    public void accqireToken(int n) throws InterruptedException {
        // Takes all n permits or none; with the default 20000 permits and none in use, a
        // 500-message list leaves 19500.
        if (!taskLimit.tryAcquire(n, acquireTimeout, TimeUnit.MILLISECONDS)) {
            throw new RuntimeException("wait to pub timeout");
        }
    }

    @Override
    public void releaseToken(int n) {
        taskLimit.release(n);
    }

    @Override
    public void releaseToken() {
        taskLimit.release();
    }


    @Override
    public void finishPub(ByteBuffer buf, SessionIdProvider sessionIdProvider) {
        // Sets the byte order on the caller's buffer, so any later reads from it are little-endian
        // too.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        int length = buf.getInt();
        // Example: with 10 bytes remaining after the length field, a length of 12 fails the
        // session instead of reading past the frame.
        if (length < 0 || length > buf.remaining()) {
            LOGGER.error("invalid ack length: " + length + ", remaining: "
                    + buf.remaining());
            fastFailedRunning(sessionIdProvider);
            return;
        }
        byte[] ack_buf = new byte[length];
        buf.get(ack_buf);
        String logId = null;

        long status = 0;
        try {
            BigpipePBProtocol.BigpipeCommand ack = BigpipePBProtocol.BigpipeCommand
                                                           .parseFrom(ack_buf);
            // Any other command type is treated as an error reply, and its error field is logged.
            if (ack.getType() != BigpipePBProtocol.BigpipeCommand.CommandType.BMQ_ACK) {
                LOGGER.error(ack.getError().toString());
                fastFailedRunning(sessionIdProvider);
                return;
            }

            status = ack.getAck().getStatus();
            logId = ack.getAck().getReceiptId();

            MESSAGEID_LOGGER.debug("published message position: {}", ack
                    .getAck().getTopicMessageId());
        } catch (InvalidProtocolBufferException e) {
            // A body that does not parse fails the session without logging.
            fastFailedRunning(sessionIdProvider);
            return;
        }

        handleFinish(logId, status, sessionIdProvider);

    }

    protected abstract void fastFailedRunning(SessionIdProvider sessionIdProvider);

    protected abstract void handleFinish(String logId, long status,
                                         SessionIdProvider sessionIdProvider);

    /**
     * With the default maxConcurrent of 1, one registered task blocks a second one until
     * unRegisterRunTask is called.
     */
    protected boolean canRunTask() {
        return conCurrent < maxConcurrent;
    }

    protected void registerRunTask() {
        conCurrent++;
    }

    protected void unRegisterRunTask() {
        conCurrent--;
    }

}

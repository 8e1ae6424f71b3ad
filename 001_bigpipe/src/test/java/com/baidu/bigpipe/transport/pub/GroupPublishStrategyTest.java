/*
 * Drives GroupPublishStrategy directly, without a socket. setUp takes 2 tokens and submits a batch
 * of messages "a" and "b" with one future. The tests then pull tasks with getNextTask, feed acks
 * to finishPub as length-prefixed protobuf commands, and check the future, the running task count
 * and the free tokens. Those checks follow the last ack, a lost connection and an IO timeout.
 */
package com.baidu.bigpipe.transport.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.bigpipe.protocol.FixedStringSessionIdProvider;
import com.baidu.bigpipe.protocol.SessionIdProvider;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol.BigpipeCommand;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol.BigpipeCommand.CommandType;
import com.baidu.bigpipe.transport.conf.SocketConf;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class GroupPublishStrategyTest {

    private final SessionIdProvider session = new FixedStringSessionIdProvider("s");
    private GroupPublishStrategy strategy;
    private SendFutrueImpl future;
    private List<Message> batch;

    @Before
    public void submitABatch() throws Exception {
        strategy = new GroupPublishStrategy();
        strategy.applySocketConf(new SocketConf());
        future = new SendFutrueImpl();
        batch = new ArrayList<>();
        for (String logId : new String[] { "a", "b" }) {
            Message m = new Message();
            m.setBody(logId.getBytes());
            m.setLogId(logId);
            batch.add(m);
        }
        // Tokens are acquired before submitting. The tests later check that every permit returns
        // to the task limit.
        strategy.accqireToken(2);
        strategy.submitMessage(batch, future);
    }

    private String nextLogId() {
        // The supplier gives 77 as the group id, so the tasks of the batch get log ids "77.a" and
        // "77.b".
        return strategy.getNextTask(() -> 77L, 1, "s", "p_0").getLogId();
    }

    private void ack(String receiptId) {
        BigpipeCommand.Builder cmd = BigpipeCommand.newBuilder().setType(CommandType.BMQ_ACK);
        cmd.getAckBuilder().setReceiptId(receiptId).setStatus(0);
        byte[] bytes = cmd.build().toByteArray();
        // The ack is a little-endian 4-byte length followed by the encoded command, flipped so
        // finishPub reads it from the start.
        ByteBuffer buf = ByteBuffer.allocate(4 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(bytes.length).put(bytes).flip();
        strategy.finishPub(buf, session);
    }

    private boolean done() throws InterruptedException {
        try {
            // A zero timeout checks completion without waiting.
            future.get(0, TimeUnit.MILLISECONDS);
            return true;
        } catch (java.util.concurrent.TimeoutException e) {
            return false;
        }
    }

    private int freeTokens() throws Exception {
        // Reads the private semaphore of AbstractPublishStrategy by reflection to count its free
        // permits.
        Field taskLimit = AbstractPublishStrategy.class.getDeclaredField("taskLimit");
        taskLimit.setAccessible(true);
        return ((Semaphore) taskLimit.get(strategy)).availablePermits();
    }

    @Test
    public void logIdsJoinTheGroupIdAndEachMessageId() {
        assertEquals("77.a", nextLogId());
        assertEquals("77.b", nextLogId());

        Message single = new Message();
        single.setBody(new byte[1]);
        single.setLogId("5");
        single.future = new SendFutrueImpl();
        // A single submitted message gets "5.5", its own log id twice, so the supplier's 77 is not
        // used for it.
        strategy.submitMessage(single);
        assertEquals("5.5", nextLogId());
    }

    @Test
    public void theFutureCompletesOnTheLastAck() throws Exception {
        nextLogId();
        nextLogId();
        // After the first of two acks the future stays open. Only the second one completes it,
        // with no failures and no error.
        ack("77.a");
        assertFalse(done());
        ack("77.b");
        assertTrue(done());
        assertEquals(Collections.emptyList(), future.get());
        assertNull(future.getError());
        assertEquals(0, strategy.getCurrentTaskCount());
    }

    @Test
    public void aLostConnectionFailsTheUnackedMessages() throws Exception {
        nextLogId();
        nextLogId();
        ack("77.a");
        // "b" was sent but never acked. On fastFailed it alone is failed with "io error.", and all
        // tokens are back.
        strategy.fastFailed(session);
        assertEquals(Arrays.asList(batch.get(1)), future.get());
        assertEquals("io error.", future.getError());
        assertEquals(0, strategy.getCurrentTaskCount());
        assertEquals(strategy.getTaskLimitCount(), freeTokens());
    }

    @Test
    public void aRunningTaskPastTheIoTimeoutIsFailedAndReported() throws Exception {
        SocketConf conf = new SocketConf();
        // With a 50 ms IO timeout, the check right away reports nothing. After 100 ms it reports a
        // timeout and fails "b", the message that was not acked.
        conf.setIoTimeout(50);
        strategy.applySocketConf(conf);
        nextLogId();
        ack("77.a");
        assertFalse(strategy.handlePubTimeout(session));
        Thread.sleep(100);
        assertTrue(strategy.handlePubTimeout(session));
        assertEquals(Arrays.asList(batch.get(1)), future.get());
        assertTrue(future.getError().startsWith("timeout,sending"));
        assertEquals(strategy.getTaskLimitCount(), freeTokens());
    }
}

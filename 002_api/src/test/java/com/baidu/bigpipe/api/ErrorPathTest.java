/*
 * Checks the exceptions that the publisher and subscriber raise for calls in the wrong state or
 * with bad arguments. The three states are before the environment is initialised, before init, and
 * after init.
 */
package com.baidu.bigpipe.api;

import static org.junit.Assert.fail;

import com.baidu.bigpipe.api.exception.BigpipeException;
import com.baidu.bigpipe.api.exception.BigpipeHasInitException;
import com.baidu.bigpipe.api.exception.BigpipeNotInitException;

import org.junit.Test;

/**
 * The checks that the Java side makes before it calls the native library.
 */
public class ErrorPathTest {

    private static final int PUB = BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_PUBLISH;
    private static final int SUB = BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_SUBSCRIBE;

    /**
     * A lambda of this type may throw checked exceptions, which Runnable does not allow.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only on an exception of exactly the given class. A subclass, another BigpipeException
     * or any other throwable propagates, including the AssertionError from fail. So
     * BigpipeException.class below demands the base class itself.
     */
    private static void fails(Class<? extends BigpipeException> type, Call call) throws Exception {
        try {
            call.run();
            fail("no " + type.getSimpleName());
        } catch (BigpipeException e) {
            if (!type.equals(e.getClass())) {
                throw e;
            }
        }
    }

    @Test
    public void callsBeforeInitTwiceOrOutOfBounds() throws Exception {
        BigpipePublisher pub = new BigpipePublisher();
        BigpipeSubscriber sub = new BigpipeSubscriber();
        // topic has not run yet, so the environment is uninitialised and even init throws
        // BigpipeNotInitException.
        fails(BigpipeNotInitException.class, () -> pub.init("s", "t", "u", "g", PUB));
        fails(BigpipeNotInitException.class, () -> sub.init("s", "t", 0, 1, 1, "u", "g", SUB));
        PublishTest.topic("s", "t", 1);
        // The environment is now initialised, but pub and sub are not, so these calls still throw
        // BigpipeNotInitException.
        fails(BigpipeNotInitException.class, () -> pub.send(0, new byte[1], 1, 0, 0));
        fails(BigpipeNotInitException.class, () -> pub.getPipeletNum());
        fails(BigpipeNotInitException.class, () -> sub.connect());
        fails(BigpipeNotInitException.class, () -> sub.receive());

        // The roles are swapped: a publisher given the subscribe role, and a subscriber given the
        // publish role.
        fails(BigpipeException.class, () -> pub.init("s", "t", "u", "g", SUB));
        fails(BigpipeException.class, () -> sub.init("s", "t", 0, 1, 1, "u", "g", PUB));
        // This is the same subscribe call that succeeds later, but with 0 in place of 1 as its
        // fifth argument.
        fails(BigpipeException.class, () -> sub.init("s", "t", 0, 1, 0, "u", "g", SUB));

        pub.init("s", "t", "u", "g", PUB);
        fails(BigpipeHasInitException.class, () -> pub.init("s", "t", "u", "g", PUB));
        // Lengths of 0 and 2 are rejected for a 1-byte array, as is one byte over
        // BIGPIPE_MAX_MSG_LEN. The two lines after that reject a negative fourth and fifth
        // argument.
        fails(BigpipeException.class, () -> pub.send(0, new byte[1], 0, 0, 0));
        fails(BigpipeException.class, () -> pub.send(0, new byte[1], 2, 0, 0));
        int max = BigpipeConst.BigpipeMsgLen.BIGPIPE_MAX_MSG_LEN;
        fails(BigpipeException.class, () -> pub.send(0, new byte[max + 1], max + 1, 0, 0));
        fails(BigpipeException.class, () -> pub.send(0, new byte[1], 1, -1, 0));
        fails(BigpipeException.class, () -> pub.send(0, new byte[1], 1, 0, -1));
        pub.uninit();

        sub.init("s", "t", 0, 1, 1, "u", "g", SUB);
        fails(BigpipeHasInitException.class, () -> sub.init("s", "t", 0, 1, 1, "u", "g", SUB));
        // A negative peek timeout is rejected.
        fails(BigpipeException.class, () -> sub.peek(-1));
        sub.uninit();
    }
}

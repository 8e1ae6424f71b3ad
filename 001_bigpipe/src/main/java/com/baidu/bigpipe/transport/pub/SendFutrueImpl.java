/*
 * Holds the outcome of one send. The IO thread calls trigger once, which stores the failed
 * messages, the failure reason and the session id and then releases a one-shot latch. Both get
 * methods wait on that latch and then return the failed list.
 */
package com.baidu.bigpipe.transport.pub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Completed once by the IO thread through trigger; get waits for that.
 */
public class SendFutrueImpl implements SendFutrue, InternalFutrue {

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile List<Object> failed;
    private volatile String error;
    private volatile String sessionId;

    @Override
    public void trigger(List<Message> failedList, String failReason, String sessionId) {
        // The list is copied, so the caller may clear or reuse failedList after trigger returns.
        // After a fully acked send, get returns an empty list here, not null.
        this.failed = new ArrayList<Object>(failedList);
        this.error = failReason;
        this.sessionId = sessionId;
        // Counting down comes after the three writes, so a thread that returns from await sees all
        // of them.
        done.countDown();
    }

    @Override
    public List<Object> get() throws InterruptedException {
        done.await();
        return failed;
    }

    @Override
    public List<Object> get(long timeout, TimeUnit unit) throws InterruptedException,
            TimeoutException {
        // await returns false when the time runs out before trigger. A zero timeout only checks
        // whether trigger has already run.
        if (!done.await(timeout, unit)) {
            throw new TimeoutException("send not finished in " + timeout + " " + unit);
        }
        return failed;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }
}

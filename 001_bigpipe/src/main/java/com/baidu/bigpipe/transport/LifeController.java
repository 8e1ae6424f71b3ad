package com.baidu.bigpipe.transport;

import java.util.concurrent.CountDownLatch;

/**
 * Lifecycle of a session's worker thread: threadRunning opens once it runs, shutDownWait once it
 * has finished after the shutdown flag was raised.
 */
public class LifeController {
    private volatile boolean shutDown;
    private final CountDownLatch shutDownWait = new CountDownLatch(1);
    private final CountDownLatch threadRunning = new CountDownLatch(1);

    public boolean isShutDown() {
        return shutDown;
    }

    public void setShutDown(boolean shutDown) {
        this.shutDown = shutDown;
    }

    public CountDownLatch getShutDownWait() {
        return shutDownWait;
    }

    public CountDownLatch getThreadRunning() {
        return threadRunning;
    }
}

/*
 * Issues positive ids from an atomic counter starting at 1. After overflow the sign bit is
 * cleared, and zero is skipped by retrying.
 */
package com.baidu.bigpipe.protocol;

import java.util.concurrent.atomic.AtomicLong;

public class SequenceLogIdGen implements LogIdGen {

    private AtomicLong counter = new AtomicLong(0L);

    @Override
    public long genId() {
        long v = counter.incrementAndGet();
        if (v < 0) {
            v &= Long.MAX_VALUE;
        }
        if (v == 0L)
            return genId();
        return v;
    }

}

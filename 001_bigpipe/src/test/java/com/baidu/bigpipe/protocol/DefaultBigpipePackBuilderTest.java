/*
 * Checks that a pack builder reports whether it holds messages, and that reset empties it. After
 * reset, add is accepted again even when the max buffer was raised to Integer.MAX_VALUE.
 */
package com.baidu.bigpipe.protocol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefaultBigpipePackBuilderTest {

    @Test
    public void aPackHasMessagesUntilReset() {
        DefaultBigpipePackBuilder pack = new DefaultBigpipePackBuilder();
        assertFalse(pack.hasMessages());
        pack.add(new byte[] { 1 });
        assertTrue(pack.hasMessages());
        pack.reset();
        assertFalse(pack.hasMessages());
    }

    @Test
    public void aMaxBufferAboveTheCapacityStillResets() {
        DefaultBigpipePackBuilder pack = new DefaultBigpipePackBuilder();
        // A max buffer far above anything the builder holds must not stop reset from clearing it.
        // The add after reset must still return true.
        pack.setMaxBuffer(Integer.MAX_VALUE);
        pack.add(new byte[] { 1 });
        pack.reset();
        assertTrue(pack.add(new byte[] { 2 }));
    }
}

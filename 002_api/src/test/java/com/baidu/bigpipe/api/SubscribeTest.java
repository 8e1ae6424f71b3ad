/*
 * Publishes m1, m2 and m3 to pipelet 1 of a fresh topic. The test then subscribes once through
 * each of the three init overloads and expects the same two messages each time. Those are m2 and
 * m3 with ids 2 and 3, each with seqId 1 and the last flag set, followed by nothing.
 */
package com.baidu.bigpipe.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubscribeTest {

    @Test
    public void eachInitReceivesFromAnOffsetInOrder() throws Exception {
        PublishTest.topic("s", "t", 2);
        BigpipePublisher pub = new BigpipePublisher();
        pub.init("s", "t", "user", "group", BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_PUBLISH);
        for (String m : new String[] { "m1", "m2", "m3" }) {
            // Each message is 2 bytes long, so the whole text is stored, with message ids 1 to 3.
            pub.send(1, m.getBytes(), 2, 0, 0);
        }
        pub.uninit();

        int role = BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_SUBSCRIBE;
        for (int overload = 0; overload < 3; overload++) {
            BigpipeSubscriber sub = new BigpipeSubscriber();
            if (overload == 0) {
                // Every overload passes 1, 2, 1 in the same place; the asserts below read back
                // pipelet id 1 and pipelet count 2.
                sub.init("s", "t", 1, 2, 1, "user", "group", role);
            } else if (overload == 1) {
                sub.init("s", "t", 1, 2, 1, "user", "group", "krb5.conf", "token", role);
            } else {
                sub.init("s", "t", "role", 1, 2, 1, "user", "group", "krb5.conf", "token");
            }
            assertEquals(1, sub.getPipeletId());
            assertEquals(2, sub.getPipeletNum());
            sub.connect();
            for (long id = 2; id <= 3; id++) {
                assertTrue(sub.peek(100));
                BigpipeRecvNode node = sub.receive();
                assertEquals("m" + id, new String(node._msg, 0, node._msgLen));
                assertEquals(id, node._pipeletMsgId);
                assertEquals(1, node._seqId);
                assertTrue(node._isLast);
            }
            // After m3, a 20 ms peek finds nothing more.
            assertFalse(sub.peek(20));
            sub.disconnect();
            sub.uninit();
        }
    }
}

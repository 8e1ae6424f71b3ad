/*
 * Each test starts a new PipeCluster with cluster "c", pipe "p" and queue "q". It publishes
 * through TopicTest's helpers and subscribes to the queue with a string body converter. Deliveries
 * are recorded as "pipelet/msgId/text" in a blocking queue, and the test takes from it. The tests
 * check that each pipelet's messages arrive once, that acked messages are not delivered again, and
 * that a message whose listener threw is delivered again.
 */
package example;

import static org.junit.Assert.assertEquals;

import com.baidu.bigpipe.driver.DefaultQueueListenerSubscriber;
import com.baidu.bigpipe.driver.SimpleNoneBlockingPubClient;
import com.baidu.bigpipe.driver.converter.sub.StringMessageBodyConverter;
import com.baidu.bigpipe.stub.PipeCluster;
import com.baidu.bigpipe.transport.conf.BigPipeConf;
import com.baidu.bigpipe.transport.sub.PipeletIdAwareBigpipeMessageListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Queue subscription against the stand-in's queue server; each test has a cluster of its own.
 */
public class QueueTest {

    private PipeCluster cluster;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void startCluster() throws Exception {
        cluster = new PipeCluster(0, "c", "p", 2, 0, "q", 0).start();
        // Stores the cluster in TopicTest's static field; publish below goes through TopicTest's
        // helpers.
        TopicTest.cluster = cluster;
    }

    @After
    public void stopCluster() {
        cluster.close();
    }

    private DefaultQueueListenerSubscriber subscribe(PipeletIdAwareBigpipeMessageListener listener) {
        BigPipeConf conf = new BigPipeConf();
        conf.setMetaString(cluster.getZkConnectString());
        conf.setCluster("c");
        conf.setQueue("q");
        conf.setToken4Queue("token");
        conf.setWindowSize(2);
        DefaultQueueListenerSubscriber sub = new DefaultQueueListenerSubscriber();
        sub.setConf(conf);
        sub.setBodyConverter(new StringMessageBodyConverter());
        sub.setMessageListener(listener);
        sub.init();
        return sub;
    }

    /**
     * The queue is blocking, so TopicTest.take can wait for entries from the subscriber's thread.
     */
    private final PipeletIdAwareBigpipeMessageListener recorder = (list, pipeletId, msgId) -> {
        for (Object o : list) {
            received.add(pipeletId + "/" + msgId + "/" + o);
        }
    };

    private void publish(int pipeletId, String... texts) throws Exception {
        // Each publish uses a client of its own, shut down after the texts are sent.
        SimpleNoneBlockingPubClient client = TopicTest.client(TopicTest.conf(pipeletId));
        TopicTest.publish(client, texts);
        client.shutDown();
    }

    @Test
    public void deliversTheMessagesOfEveryPipeletOnceEach() throws Exception {
        DefaultQueueListenerSubscriber sub = subscribe(recorder);
        publish(0, "zero");
        publish(1, "one");
        List<String> got = TopicTest.take(received, 2);
        // The two pipelets may deliver in any order. Sorting makes "0/1/zero" come before
        // "1/1/one".
        got.sort(null);
        assertEquals(Arrays.asList("0/1/zero", "1/1/one"), got);
        // The pause gives the subscriber time before shutDown. The next part expects both messages
        // to count as acked.
        Thread.sleep(500);
        sub.shutDown();

        // acked: a new subscriber gets only what comes next
        sub = subscribe(recorder);
        publish(0, "later");
        // The new subscriber sees only "later", at id 2 on pipelet 0, so the id continues after
        // "zero".
        assertEquals(Arrays.asList("0/2/later"), TopicTest.take(received, 1));
        sub.shutDown();
    }

    @Test
    public void aListenerThatThrowsGetsTheMessageAgain() throws Exception {
        DefaultQueueListenerSubscriber sub = subscribe(new PipeletIdAwareBigpipeMessageListener() {
            // The first delivery throws, and every later delivery goes to the recorder.
            private boolean failed;

            @Override
            public void handle(List<Object> list, int pipeletId, long msgId) {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("not now");
                }
                recorder.handle(list, pipeletId, msgId);
            }
        });
        publish(1, "again");
        // Only one entry is recorded: the message that was refused is delivered again with the
        // same id, 1.
        assertEquals(Arrays.asList("1/1/again"), TopicTest.take(received, 1));
        sub.shutDown();
    }
}

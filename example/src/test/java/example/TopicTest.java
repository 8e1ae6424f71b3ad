/*
 * Exercises the driver's topic publishing and subscribing against one PipeCluster with six
 * pipelets, started once for the whole class. The static helpers conf, client, publish,
 * assertSent, subscribe and take are shared with SpringTest. conf reads the static cluster field,
 * so a cluster must be started or assigned before it is called. Each test uses its own pipelet id
 * from 0 to 5, because the cluster keeps every message for as long as it runs and a shared pipelet
 * would mix messages from different tests.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.bigpipe.driver.DefaultListenerSubscriber;
import com.baidu.bigpipe.driver.SimpleNoneBlockingPubClient;
import com.baidu.bigpipe.driver.converter.pub.JsonMessageConverter;
import com.baidu.bigpipe.driver.converter.pub.StringMessageConverter;
import com.baidu.bigpipe.driver.converter.sub.StringMessageBodyConverter;
import com.baidu.bigpipe.position.store.LocalFileSubcribePositionStore;
import com.baidu.bigpipe.position.store.ReadonlySubcribePositionStore;
import com.baidu.bigpipe.position.store.SubcribePositionStore;
import com.baidu.bigpipe.protocol.BigpipePackBuilder;
import com.baidu.bigpipe.stub.PipeCluster;
import com.baidu.bigpipe.transport.conf.BigPipeConf;
import com.baidu.bigpipe.transport.pub.AsynchronousPublisherImpl;
import com.baidu.bigpipe.transport.pub.GroupPublishStrategy;
import com.baidu.bigpipe.transport.pub.Message;
import com.baidu.bigpipe.transport.pub.SendFutrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Publishing and subscribing topic pipelets against the stand-in pipe cluster. Each test uses a
 * pipelet of its own.
 */
public class TopicTest {

    /**
     * Package-private and reassigned by SpringTest.startCluster, so the helpers target whichever
     * cluster was set last.
     */
    static PipeCluster cluster;

    @BeforeClass
    public static void startCluster() throws Exception {
        // Six pipelets, numbered 0 to 5, one for each test below.
        cluster = new PipeCluster(0, "c", "p", 6, 0, "q", 0).start();
    }

    @AfterClass
    public static void stopCluster() {
        cluster.close();
    }

    /**
     * Builds the minimal config these tests connect with: the ZooKeeper address as the meta
     * string, cluster "c", pipe "p", the pipelet id and user "user".
     */
    static BigPipeConf conf(int pipeletId) {
        BigPipeConf conf = new BigPipeConf();
        conf.setMetaString(cluster.getZkConnectString());
        conf.setCluster("c");
        conf.setPipe("p");
        conf.setPipeletId(pipeletId);
        conf.setUserName("user");
        return conf;
    }

    static SimpleNoneBlockingPubClient client(BigPipeConf conf) {
        SimpleNoneBlockingPubClient client = new SimpleNoneBlockingPubClient();
        client.setConf(conf);
        // init connects right away; calling it a second time on the same client throws (see
        // twoClientsInitSideBySideButNotTwice).
        client.init();
        return client;
    }

    static void publish(SimpleNoneBlockingPubClient client, String... texts) throws Exception {
        for (String text : texts) {
            // Waits for each send before starting the next, so the messages are stored in argument
            // order.
            assertSent(client.publish(text, new StringMessageConverter()));
        }
    }

    static void assertSent(SendFutrue future) throws Exception {
        // A successful send completes within 10 seconds with an empty list and no error; a
        // TimeoutException from get fails the test.
        assertEquals(Collections.emptyList(), future.get(10, TimeUnit.SECONDS));
        assertNull(future.getError());
    }

    /**
     * Subscribes and hands each received body to the queue.
     */
    static DefaultListenerSubscriber subscribe(BigPipeConf conf, SubcribePositionStore store,
            BlockingQueue<Object> received) {
        DefaultListenerSubscriber sub = new DefaultListenerSubscriber();
        sub.setConf(conf);
        sub.setPositionStore(store);
        sub.setBodyConverter(new StringMessageBodyConverter());
        // Each delivered batch is already converted to Strings by the body converter and goes into
        // the queue in batch order.
        sub.setMessageListener((list, startPoint) -> received.addAll(list));
        // init comes last, after every setter has been called.
        sub.init();
        return sub;
    }

    /**
     * Waits up to 10 seconds for each item, so the total wait can reach n times 10 seconds. It
     * takes exactly n items, in arrival order, and leaves any extras in the queue.
     */
    static <T> List<T> take(BlockingQueue<T> received, int n) throws Exception {
        List<T> got = new ArrayList<>();
        while (got.size() < n) {
            T o = received.poll(10, TimeUnit.SECONDS);
            if (o == null) {
                fail("got only " + got);
            }
            got.add(o);
        }
        return got;
    }

    /**
     * The JSON converter turns these fields into {"id":"o-1","count":3}, as the assertion below
     * expects.
     */
    static class Order {
        String id = "o-1";
        int count = 3;
    }

    @Test
    public void publishEachKindThenSubscribeFromTheOldest() throws Exception {
        SimpleNoneBlockingPubClient client = client(conf(0));
        assertSent(client.publish(new Order(), new JsonMessageConverter()));
        assertSent(client.publish("text", new StringMessageConverter()));
        assertSent(client.publish("raw".getBytes(StandardCharsets.UTF_8)));
        // A pack carries two messages under one future; the subscriber receives them as two
        // separate bodies, "a" and "b".
        BigpipePackBuilder pack = client.newBigpipePackBuilder();
        pack.add("a", new StringMessageConverter());
        pack.add("b".getBytes(StandardCharsets.UTF_8));
        assertSent(client.publishPack(pack));
        client.shutDown();

        BigPipeConf conf = conf(0);
        // With -2, the subscriber receives all five messages stored before it started, oldest
        // first.
        conf.setDefStartPoint(-2);
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        DefaultListenerSubscriber sub = subscribe(conf, null, received);
        assertEquals(Arrays.asList("{\"id\":\"o-1\",\"count\":3}", "text", "raw", "a", "b"),
                take(received, 5));
        sub.shutDown();
    }

    @Test
    public void publishABatchUnderOneFuture() throws Exception {
        AsynchronousPublisherImpl publisher = new AsynchronousPublisherImpl();
        publisher.setPubStrategy(new GroupPublishStrategy());
        // The same pipelet-1 config goes both to the socket settings and to init.
        publisher.setSocketConf(conf(1));
        publisher.init(conf(1));
        List<Message> batch = new ArrayList<>();
        for (String text : new String[] { "x", "y", "z" }) {
            Message m = new Message();
            m.setBody(text.getBytes(StandardCharsets.UTF_8));
            m.setLogId(text);
            batch.add(m);
        }
        // The whole batch of three shares one future.
        assertSent(publisher.publish(batch));
        publisher.shutDown();

        BigPipeConf conf = conf(1);
        conf.setDefStartPoint(-2);
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        DefaultListenerSubscriber sub = subscribe(conf, null, received);
        assertEquals(Arrays.asList("x", "y", "z"), take(received, 3));
        sub.shutDown();
    }

    @Test
    public void subscribeFromTheNewestGetsOnlyLaterMessages() throws Exception {
        SimpleNoneBlockingPubClient client = client(conf(2));
        // "before" is acked before the subscriber starts with -1, so it must never arrive; if it
        // did, it would come first and break the equality.
        publish(client, "before");
        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        BigPipeConf conf = conf(2);
        conf.setDefStartPoint(-1);
        DefaultListenerSubscriber sub = subscribe(conf, null, received);
        publish(client, "after");
        assertEquals(Arrays.asList("after"), take(received, 1));
        sub.shutDown();
        client.shutDown();
    }

    @Test
    public void storedPositionResumesAfterRestartUnlessReadonly() throws Exception {
        File file = File.createTempFile("position", ".txt");
        file.delete();
        LocalFileSubcribePositionStore store = new LocalFileSubcribePositionStore();
        store.setPath(file.getPath());
        BigPipeConf conf = conf(3);
        // The pipelet name "p_3" is set only on the subscriber's config, while the publishing
        // client uses plain conf(3).
        conf.setPipeletName("p_3");
        conf.setDefStartPoint(-2);
        SimpleNoneBlockingPubClient client = client(conf(3));
        publish(client, "m1", "m2");

        BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        DefaultListenerSubscriber sub = subscribe(conf, store, received);
        assertEquals(Arrays.asList("m1", "m2"), take(received, 2));
        sub.shutDown();
        // The stored position is the id of the last message handled: m1 is 1, m2 is 2, so 2.
        assertEquals(Long.valueOf(2), store.loadPosition());

        publish(client, "m3");
        // This uses the same store and the same defStartPoint of -2, yet only m3 arrives, so the
        // saved position 2 takes precedence over the default start point.
        sub = subscribe(conf, store, received);
        assertEquals(Arrays.asList("m3"), take(received, 1));
        sub.shutDown();
        assertEquals(Long.valueOf(3), store.loadPosition());

        // The read-only wrapper reads position 3, so delivery resumes at m4, but it saves nothing,
        // so the underlying store still holds 3 afterwards.
        ReadonlySubcribePositionStore readonly = new ReadonlySubcribePositionStore();
        readonly.setDelegate(store);
        publish(client, "m4");
        sub = subscribe(conf, readonly, received);
        assertEquals(Arrays.asList("m4"), take(received, 1));
        sub.shutDown();
        assertEquals(Long.valueOf(3), store.loadPosition());
        client.shutDown();
    }

    @Test
    public void twoClientsInitSideBySideButNotTwice() throws Exception {
        // Two clients on the same pipelet both initialize and publish without interfering.
        SimpleNoneBlockingPubClient first = client(conf(5));
        SimpleNoneBlockingPubClient second = client(conf(5));
        publish(first, "one");
        publish(second, "two");
        try {
            // A second init on an already initialized client throws a RuntimeException whose
            // message starts with "Client already called initialzed".
            first.init();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Client already called initialzed"));
        }
        first.shutDown();
        second.shutDown();
    }

    /**
     * The test fails if the two init attempts together take more than 60 seconds.
     */
    @Test(timeout = 60000)
    public void initFailsWithoutAUserNameOrAPipeletThatResolves() {
        BigPipeConf noUser = conf(4);
        noUser.setUserName(null);
        BigPipeConf noPipelet = conf(4);
        // "p_99" names none of the six pipelets in the cluster.
        noPipelet.setPipeletName("p_99");
        for (BigPipeConf conf : new BigPipeConf[] { noUser, noPipelet }) {
            // Built here rather than through client(), because client() calls init outside this
            // try and the exception would escape.
            SimpleNoneBlockingPubClient client = new SimpleNoneBlockingPubClient();
            client.setConf(conf);
            try {
                client.init();
                fail();
            } catch (RuntimeException e) {
                // Both configs fail the same way, with "connect failed .".
                assertEquals("connect failed .", e.getMessage());
            }
        }
    }
}

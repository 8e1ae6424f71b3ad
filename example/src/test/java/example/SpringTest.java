/*
 * Checks, inside real Spring annotation-config contexts, that beans marked @MessageListener or
 * @QueueMessageListener get subscribed and that @MessageSender fields are filled with working
 * publishing clients. It also checks that all of these stop when the context closes, and that an
 * annotation on a bean of the wrong type fails context startup. Each test starts a PipeCluster
 * with two pipelets and queue "q" and points TopicTest.cluster at it, so the TopicTest helpers
 * build configs for this cluster. The listeners write tagged strings into the shared received
 * queue, which TopicTest.take drains.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.bigpipe.driver.SimpleNoneBlockingPubClient;
import com.baidu.bigpipe.exp.PushException;
import com.baidu.bigpipe.position.store.LocalFileSubcribePositionStore;
import com.baidu.bigpipe.spring.annotation.MessageListener;
import com.baidu.bigpipe.spring.annotation.MessageListenerAnnotationResolver;
import com.baidu.bigpipe.spring.annotation.MessageSender;
import com.baidu.bigpipe.spring.annotation.QueueMessageListener;
import com.baidu.bigpipe.stub.PipeCluster;
import com.baidu.bigpipe.transport.conf.BigPipeConf;
import com.baidu.bigpipe.transport.sub.BigpipeMessageListener;
import com.baidu.bigpipe.transport.sub.PipeletIdAwareBigpipeMessageListener;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.MapPropertySource;

/**
 * The annotations in a real Spring context against the stand-in pipe cluster.
 */
public class SpringTest {

    /**
     * Static so that listener beans created by Spring can reach it without a reference from the
     * test; it is cleared before each test because it outlives every context.
     */
    static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private PipeCluster cluster;

    @Before
    public void startCluster() throws Exception {
        // Arguments are ZooKeeper port, cluster "c", pipe "p", two pipelets, broker port, queue
        // "q" and queue port; each port of 0 takes a free one.
        cluster = new PipeCluster(0, "c", "p", 2, 0, "q", 0).start();
        // TopicTest.conf reads this static field for the ZooKeeper connect string, so it must be
        // set before any context builds its BigPipeConf bean.
        TopicTest.cluster = cluster;
        received.clear();
    }

    @After
    public void stopCluster() {
        cluster.close();
    }

    @Configuration
    static class Base {
        @Bean
        static MessageListenerAnnotationResolver resolver() {
            return new MessageListenerAnnotationResolver();
        }

        @Bean
        BigPipeConf bigPipeConf() throws Exception {
            // Pipelet 0 of this cluster; the queue name and token are needed for the queue
            // listener, and "q" matches the cluster's queue.
            BigPipeConf conf = TopicTest.conf(0);
            conf.setQueue("q");
            conf.setToken4Queue("token");
            return conf;
        }

        @Bean
        LocalFileSubcribePositionStore localFileSubcribePositionStore() throws Exception {
            LocalFileSubcribePositionStore store = new LocalFileSubcribePositionStore();
            // Creating and then deleting a temp file leaves a unique path with no file behind it.
            File file = File.createTempFile("position", ".txt");
            file.delete();
            store.setPath(file.getPath());
            return store;
        }
    }

    @MessageListener
    static class TopicListener implements BigpipeMessageListener {
        @Override
        public void handle(List<Object> list, long startPoint) {
            // Tags each body with "topic " so the assertion can tell it from queue deliveries.
            list.forEach(o -> received.add("topic " + o));
        }
    }

    @QueueMessageListener
    static class QueueListener implements PipeletIdAwareBigpipeMessageListener {
        @Override
        public void handle(List<Object> list, int pipeletId, long startPoint) {
            // Gives "queue <pipeletId> <body>", so the pipelet each queue message came from shows
            // in the result.
            list.forEach(o -> received.add("queue " + pipeletId + " " + o));
        }
    }

    static class Senders {
        /**
         * Publishes to pipelet 0, taken from the bigPipeConf bean.
         */
        @MessageSender(bigPipeConf = "bigPipeConf")
        SimpleNoneBlockingPubClient first;

        /**
         * The placeholder resolves to "1" from the property source added in context(), so this
         * client publishes to pipelet 1.
         */
        @MessageSender(bigPipeConf = "bigPipeConf", pipeletId = "${sender.pipelet}")
        SimpleNoneBlockingPubClient second;
    }

    @Configuration
    static class Job extends Base {
        @Bean
        TopicListener topicListener() {
            return new TopicListener();
        }

        @Bean
        QueueListener queueListener() {
            return new QueueListener();
        }

        @Bean
        Senders senders() {
            return new Senders();
        }
    }

    private static AnnotationConfigApplicationContext context(Class<?> config) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Added first, giving it the highest precedence, and before refresh, so ${sender.pipelet}
        // resolves while the sender fields are filled.
        context.getEnvironment().getPropertySources().addFirst(
                new MapPropertySource("test", Map.of("sender.pipelet", "1")));
        context.register(config);
        context.refresh();
        return context;
    }

    /**
     * Sorts in place, because the topic and queue listeners deliver on their own threads in no
     * fixed order; for example "queue 0 a" < "queue 1 b" < "topic a".
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }

    @Test
    public void listenersReceiveWhatTheSendersPublishUntilTheContextCloses() throws Exception {
        AnnotationConfigApplicationContext context = context(Job.class);
        Senders senders = context.getBean(Senders.class);
        TopicTest.assertSent(senders.first.publish("a", null));
        TopicTest.assertSent(senders.second.publish("b", null));
        // Both messages reach the queue listener (a on pipelet 0, b on pipelet 1), but the topic
        // listener gets only "a", because it subscribes to pipelet 0 alone.
        assertEquals(Arrays.asList("queue 0 a", "queue 1 b", "topic a"), sorted(TopicTest.take(received, 3)));
        context.close();

        // Closing the context shut down the injected client, so publishing throws PushException
        // with the message "shutdown.".
        try {
            senders.first.publish("closed", null);
            fail();
        } catch (PushException e) {
            assertEquals("shutdown.", e.getMessage());
        }
        // A fresh client outside the context publishes to pipelet 0; nothing should reach received
        // within one second, which shows that closing also stopped both listeners.
        SimpleNoneBlockingPubClient client = TopicTest.client(TopicTest.conf(0));
        TopicTest.publish(client, "after close");
        client.shutDown();
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    /**
     * Implements no listener interface at all.
     */
    @MessageListener
    static class NotAListener {
    }

    /**
     * Implements BigpipeMessageListener but not PipeletIdAwareBigpipeMessageListener, which a
     * queue listener bean must implement.
     */
    @QueueMessageListener
    static class NotAQueueListener implements BigpipeMessageListener {
        @Override
        public void handle(List<Object> list, long startPoint) {
        }
    }

    @Configuration
    static class WrongListener extends Base {
        @Bean
        NotAListener wrong() {
            return new NotAListener();
        }
    }

    @Configuration
    static class WrongQueueListener extends Base {
        @Bean
        NotAQueueListener wrong() {
            return new NotAQueueListener();
        }
    }

    @Test
    public void anAnnotationOnABeanOfTheWrongTypeFailsTheContext() {
        for (Class<?> config : Arrays.asList(WrongListener.class, WrongQueueListener.class)) {
            try {
                // Closes the context if refresh unexpectedly succeeds; fail throws an
                // AssertionError, which the catch below does not take.
                context(config).close();
                fail(config.getSimpleName());
            } catch (RuntimeException e) {
                Throwable t = e;
                // Spring may wrap the resolver's exception, so this walks the cause chain to the
                // first BeanInitializationException, stopping at the root cause if there is none.
                while (!(t instanceof BeanInitializationException) && t.getCause() != null) {
                    t = t.getCause();
                }
                assertTrue(config.getSimpleName() + ": " + e,
                        t instanceof BeanInitializationException
                                && t.getMessage().contains("is not implments"));
            }
        }
    }
}

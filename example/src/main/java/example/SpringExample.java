/*
 * Wires a Spring context from this class. The resolver handles the annotated listener and sender
 * beans, the BigPipeConf bean supplies the ZooKeeper address, cluster, pipe, queue and token, and
 * a position store starts at an empty temporary path. main publishes its arguments through Sender,
 * waits up to ten seconds for each listener to see them all, and closes the context.
 */
package example;

import com.baidu.bigpipe.driver.SimpleNoneBlockingPubClient;
import com.baidu.bigpipe.position.store.LocalFileSubcribePositionStore;
import com.baidu.bigpipe.spring.annotation.MessageListener;
import com.baidu.bigpipe.spring.annotation.MessageListenerAnnotationResolver;
import com.baidu.bigpipe.spring.annotation.MessageSender;
import com.baidu.bigpipe.spring.annotation.QueueMessageListener;
import com.baidu.bigpipe.transport.conf.BigPipeConf;
import com.baidu.bigpipe.transport.sub.BigpipeMessageListener;
import com.baidu.bigpipe.transport.sub.PipeletIdAwareBigpipeMessageListener;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Publishes its arguments to pipelet 0 of the pipe through a @MessageSender field, prints what a
 * @MessageListener and a @QueueMessageListener receive, and closes the context. The ZooKeeper
 * address is the system property zk (127.0.0.1:2181 by default), cluster "cluster", pipe "pipe"
 * and queue "queue", the stand-in's defaults.
 */
@Configuration
public class SpringExample {

    /**
     * Static because the listener beans are plain classes. main sets both latches before the
     * context starts, with one count per argument.
     */
    static CountDownLatch topicLatch;
    static CountDownLatch queueLatch;

    /**
     * The method is static, so Spring can create the resolver without first creating a
     * SpringExample instance.
     */
    @Bean
    public static MessageListenerAnnotationResolver resolver() {
        return new MessageListenerAnnotationResolver();
    }

    @Bean
    public BigPipeConf bigPipeConf() {
        BigPipeConf conf = new BigPipeConf();
        conf.setMetaString(System.getProperty("zk", "127.0.0.1:2181"));
        conf.setCluster("cluster");
        conf.setPipe("pipe");
        conf.setPipeletId(0);
        conf.setUserName("example");
        conf.setQueue("queue");
        conf.setToken4Queue("token");
        return conf;
    }

    @Bean
    public LocalFileSubcribePositionStore localFileSubcribePositionStore() throws Exception {
        // a new file each run, so that a run starts at what it publishes
        File file = File.createTempFile("bigpipe-example", ".position");
        // createTempFile reserves a unique name. Deleting the file leaves just the path, so the
        // store finds no saved position there. deleteOnExit removes whatever is written to it when
        // the JVM exits normally.
        file.delete();
        file.deleteOnExit();
        LocalFileSubcribePositionStore store = new LocalFileSubcribePositionStore();
        store.setPath(file.getPath());
        return store;
    }

    @Bean
    public TopicPrinter topicPrinter() {
        return new TopicPrinter();
    }

    @Bean
    public QueuePrinter queuePrinter() {
        return new QueuePrinter();
    }

    @Bean
    public Sender sender() {
        return new Sender();
    }

    @MessageListener
    public static class TopicPrinter implements BigpipeMessageListener {
        @Override
        public void handle(List<Object> deliverList, long startPoint) {
            for (Object message : deliverList) {
                System.out.println("topic message " + startPoint + ": " + message);
                topicLatch.countDown();
            }
        }
    }

    @QueueMessageListener
    public static class QueuePrinter implements PipeletIdAwareBigpipeMessageListener {
        @Override
        public void handle(List<Object> deliverList, int pipeletId, long startPoint) {
            // Same as the topic listener, but also prints the pipelet id and counts down
            // queueLatch.
            for (Object message : deliverList) {
                System.out.println("queue message " + pipeletId + "/" + startPoint + ": " + message);
                queueLatch.countDown();
            }
        }
    }

    public static class Sender {
        /**
         * The field is never assigned in this class. The annotation names the bigPipeConf bean,
         * whose settings the client is built from.
         */
        @MessageSender(bigPipeConf = "bigPipeConf")
        private SimpleNoneBlockingPubClient client;

        public void send(String... messages) throws Exception {
            for (String message : messages) {
                // get blocks until this publish completes, so messages go out one at a time and
                // each result is printed.
                System.out.println("published, failed: " + client.publish(message, null).get());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        topicLatch = new CountDownLatch(args.length);
        queueLatch = new CountDownLatch(args.length);
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
                SpringExample.class)) {
            context.getBean(Sender.class).send(args);
            // The two waits return after ten seconds even if messages are missing. Their results
            // are ignored, and the context is closed either way.
            topicLatch.await(10, TimeUnit.SECONDS);
            queueLatch.await(10, TimeUnit.SECONDS);
        }
    }
}

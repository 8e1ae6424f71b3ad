package example;

import com.baidu.bigpipe.api.BigpipeConst;
import com.baidu.bigpipe.api.BigpipeInitEnv;
import com.baidu.bigpipe.api.BigpipePublisher;
import com.baidu.bigpipe.api.BigpipeRecvNode;
import com.baidu.bigpipe.api.BigpipeSubscriber;

import java.nio.charset.StandardCharsets;

/**
 * Publishes its arguments to pipelet 0 of topic "topic" of service "service" through the JNI API,
 * then reads them back and prints each with its message number. The data directory is the system
 * property data (the current directory by default).
 */
public class JniExample {

    public static void main(String[] args) throws Exception {
        BigpipeInitEnv.init(System.getProperty("data", "."), "log.conf");

        BigpipeSubscriber sub = new BigpipeSubscriber();
        sub.init("service", "topic", 0, 1, 1, "user", "group",
                BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_SUBSCRIBE);
        sub.connect();
        // skip what earlier runs published
        while (sub.peek(0)) {
            sub.receive();
        }

        BigpipePublisher pub = new BigpipePublisher();
        pub.init("service", "topic", "user", "group",
                BigpipeConst.BigpipeApiRole.BIGPIPE_API_SYNC_PUBLISH);
        for (String arg : args) {
            byte[] msg = arg.getBytes(StandardCharsets.UTF_8);
            pub.send(0, msg, msg.length, 1000000, 0);
        }
        pub.uninit();

        while (sub.peek(1000)) {
            BigpipeRecvNode node = sub.receive();
            System.out.println(node._pipeletMsgId + ": "
                    + new String(node._msg, 0, node._msgLen, StandardCharsets.UTF_8));
        }
        sub.disconnect();
        sub.uninit();
    }
}

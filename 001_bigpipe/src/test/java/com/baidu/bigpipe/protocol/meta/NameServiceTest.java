/*
 * Starts an in-process ZooKeeper server on a free port and seeds it with meta nodes for cluster
 * "c". The seeded data covers pipelets, broker groups and a queue registration. Every test then
 * asks one shared NameService, which reads that meta through a ZKMetaLoader. The tests cover
 * stripe choice by position, positions past the last stripe, missing pipelets, groups and roles,
 * and a queue address that does not parse.
 */
package com.baidu.bigpipe.protocol.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.baidu.bigpipe.protocol.meta.concept.TopicAddress;
import com.baidu.bigpipe.protocol.meta.exp.InvalidParameter;
import com.baidu.bigpipe.protocol.meta.exp.NameServiceUnkownException;
import com.baidu.bigpipe.protocol.meta.exp.QueueLocateException;
import com.baidu.bigpipe.protocol.meta.exp.StripeOffsetException;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NameService reading meta from a real ZooKeeper server through ZKMetaLoader.
 */
public class NameServiceTest {

    private static ServerCnxnFactory factory;
    private static NameService ns;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        File dir = Files.createTempDirectory("zk").toFile();
        // Port 0 lets the OS pick a free port, which getLocalPort reports below. The second
        // argument caps client connections at 10.
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        // The one temporary directory holds both snapshots and logs, with a 2000 ms tick.
        factory.startup(new ZooKeeperServer(dir, dir, 2000));
        String connect = "127.0.0.1:" + factory.getLocalPort();

        // The watcher ignores every event. This client only writes the seed nodes and is closed
        // once they exist.
        ZooKeeper zk = new ZooKeeper(connect, 10000, e -> { });
        // Pipelet p has two stripes: s1 covers positions 1 to 100 on group g1, and s2 covers 101
        // to 200 on group g2.
        create(zk, "/c/meta/pipelet/p", "{\"stripes\":[{\"name\":\"s1\",\"begin_pos\":1,\"end_pos\":100,"
                + "\"serving_group\":\"g1\"},{\"name\":\"s2\",\"begin_pos\":101,\"end_pos\":200,"
                + "\"serving_group\":\"g2\"}]}");
        // g1 has only a role-2 broker, while g2 has a role-1 and a role-2 broker. The subscribe
        // lookups below expect the role-2 port, for example 1003 in g2. The publish lookup on g1
        // fails.
        create(zk, "/c/meta/broker_group/g1", "{\"brokers\":[{\"role\":2,\"ip\":\"127.0.0.1\",\"port\":1001}]}");
        create(zk, "/c/meta/broker_group/g2", "{\"brokers\":[{\"role\":1,\"ip\":\"127.0.0.1\",\"port\":1002},"
                + "{\"role\":2,\"ip\":\"127.0.0.1\",\"port\":1003}]}");
        // s3 names group "nogroup", which has no broker_group node, so a lookup on it cannot be
        // completed.
        create(zk, "/c/meta/pipelet/lost", "{\"stripes\":[{\"name\":\"s3\",\"begin_pos\":1,"
                + "\"end_pos\":10,\"serving_group\":\"nogroup\"}]}");
        // The end position is built by concatenation, so the JSON holds the full Long.MAX_VALUE
        // digits.
        create(zk, "/c/meta/pipelet/norole", "{\"stripes\":[{\"name\":\"s4\",\"begin_pos\":1,"
                + "\"end_pos\":" + Long.MAX_VALUE + ",\"serving_group\":\"g1\"}]}");
        create(zk, "/c/meta/queue/q", "");
        create(zk, "/c/_register/q", "127.0.0.1-no-port");
        zk.close();

        ZKMetaLoader loader = new ZKMetaLoader();
        loader.setConnectString(connect);
        ns = new NameService("c");
        ns.setMetaLoader(loader);
    }

    private static void create(ZooKeeper zk, String path, String data) throws Exception {
        // ZooKeeper only creates a node whose parent exists, so parents are created first,
        // recursively. For "/c/meta/pipelet/p" the recursion climbs to "/c", whose parent is "",
        // and stops. The exists check skips parents that an earlier call made, such as "/c/meta".
        String parent = path.substring(0, path.lastIndexOf('/'));
        if (!parent.isEmpty() && zk.exists(parent, false) == null) {
            create(zk, parent, "");
        }
        zk.create(path, data.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.PERSISTENT);
    }

    @AfterClass
    public static void stopZooKeeper() {
        factory.shutdown();
    }

    @Test
    public void picksTheStripeHoldingThePositionOrTheOldestForZero() throws Exception {
        // 150 lies in s2's range of 101 to 200.
        TopicAddress addr = ns.lookupForSub("p", 150);
        assertEquals("s2", addr.getStripe().getName());
        assertEquals(1003, addr.getAddress().getPort());

        // Position 0 selects the oldest stripe, s1, rather than failing.
        addr = ns.lookupForSub("p", 0);
        assertEquals("s1", addr.getStripe().getName());
        assertEquals(1001, addr.getAddress().getPort());
    }

    @Test
    public void positionPastTheStripesCarriesTheOldestBegin() throws Exception {
        try {
            // 250 is past s2's end of 200. The exception carries 1, the begin position of the
            // oldest stripe.
            ns.lookupForSub("p", 250);
            fail();
        } catch (StripeOffsetException e) {
            assertEquals(1, e.getBeginPos());
        }
    }

    @Test(expected = InvalidParameter.class)
    public void missingPipeletIsInvalidParameter() throws Exception {
        ns.lookupForSub("nothere", 1);
    }

    @Test
    public void missingGroupOrRoleIsInconsistentMeta() throws Exception {
        try {
            ns.lookupForSub("lost", 1);
            fail();
        } catch (NameServiceUnkownException e) {
            assertTrue(e.getMessage().contains("nogroup"));
        }
        try {
            // g1 holds no master
            ns.lookupForPub("norole");
            fail();
        } catch (NameServiceUnkownException e) {
            assertTrue(e.getMessage().contains("group g1"));
        }
    }

    @Test(expected = QueueLocateException.class)
    public void queueAddressThatDoesNotParse() throws Exception {
        // The registration value has no port, so resolving it raises QueueLocateException.
        ns.lookupQueue("q");
    }
}

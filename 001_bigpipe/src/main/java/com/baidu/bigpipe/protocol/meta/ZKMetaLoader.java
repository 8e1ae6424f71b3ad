/*
 * Every lookup goes through read, which builds a client, blocks until the watcher reports
 * SyncConnected, runs one call and closes the client. Connection trouble surfaces as a
 * KeeperException with code CONNECTIONLOSS, and an interrupt in getMeta surfaces as
 * OPERATIONTIMEOUT.
 */
package com.baidu.bigpipe.protocol.meta;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * Reads meta from ZooKeeper. Each read opens a client session on the connect string and closes it
 * afterwards, so a loader holds no connection between lookups.
 */
public class ZKMetaLoader implements MetaLoader {

    /**
     * Used twice: as the session timeout and as the longest wait, in milliseconds, for the
     * connection.
     */
    private static final int SESSION_TIMEOUT = 10000;

    private String connectString;

    public void setConnectString(String connectString) {
        this.connectString = connectString;
    }

    private interface Read<T> {
        T apply(ZooKeeper zk) throws KeeperException, InterruptedException;
    }

    private <T> T read(String path, Read<T> read) throws KeeperException, InterruptedException {
        // The watcher counts this down on SyncConnected; without the wait, the call could run
        // before the session is up.
        final CountDownLatch connected = new CountDownLatch(1);
        ZooKeeper zk;
        try {
            zk = new ZooKeeper(connectString, SESSION_TIMEOUT, event -> {
                if (event.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
        } catch (IOException e) {
            throw KeeperException.create(KeeperException.Code.CONNECTIONLOSS, path);
        }
        try {
            // No SyncConnected within 10000 ms gives CONNECTIONLOSS for this path.
            if (!connected.await(SESSION_TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw KeeperException.create(KeeperException.Code.CONNECTIONLOSS, path);
            }
            return read.apply(zk);
        } finally {
            // Runs whether apply returned or threw, so no session outlives the call.
            zk.close();
        }
    }

    @Override
    public String getMeta(String path) throws KeeperException {
        try {
            return new String(get(path), StandardCharsets.UTF_8);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which is cleared when InterruptedException is thrown,
            // before reporting the failure.
            Thread.currentThread().interrupt();
            throw KeeperException.create(KeeperException.Code.OPERATIONTIMEOUT, path);
        }
    }

    @Override
    public Stat stat(String path) throws KeeperException, InterruptedException {
        // exists returns null when the node is absent; false sets no watch.
        return read(path, zk -> zk.exists(path, false));
    }

    @Override
    public byte[] get(String path) throws KeeperException, InterruptedException {
        return read(path, zk -> zk.getData(path, false, null));
    }
}

/*
 * Reads cluster metadata by path, as text through getMeta or as a ZooKeeper Stat and raw bytes
 * through stat and get.
 */
package com.baidu.bigpipe.protocol.meta;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

/**
 * load meta info from cluster
 * 
 */
public interface MetaLoader {
    public String getMeta(String path) throws KeeperException;
    
    public Stat stat(String path) throws KeeperException, InterruptedException;
    public byte[] get(String path) throws KeeperException, InterruptedException;

}

/*
 * Resolves pipelet and queue names into socket addresses from JSON metadata read through a
 * MetaLoader under /clusterName/... paths. For pipelets, lookup calls findStripe to parse the
 * pipelet node and pick the stripe covering a position, calls getGroup to load that stripe's
 * serving broker group, and returns the first broker whose role matches. Publishing always asks
 * for the master role at position Long.MAX_VALUE; subscribing uses the role the strategy currently
 * reports. lookupQueue checks that the queue node exists, then parses a host:port string from
 * /clusterName/_register/queueName. The constructor leaves metaLoader unset, so setMetaLoader must
 * be called before any lookup.
 */
package com.baidu.bigpipe.protocol.meta;

import com.baidu.bigpipe.common.support.JsonUtils;
import com.baidu.bigpipe.protocol.meta.concept.Broker;
import com.baidu.bigpipe.protocol.meta.concept.BrokerGroup;
import com.baidu.bigpipe.protocol.meta.concept.Pipelet;
import com.baidu.bigpipe.protocol.meta.concept.QueueAddress;
import com.baidu.bigpipe.protocol.meta.concept.Stripe;
import com.baidu.bigpipe.protocol.meta.concept.TopicAddress;
import com.baidu.bigpipe.protocol.meta.exp.InvalidParameter;
import com.baidu.bigpipe.protocol.meta.exp.NameResolveException;
import com.baidu.bigpipe.protocol.meta.exp.NameServiceUnkownException;
import com.baidu.bigpipe.protocol.meta.exp.QueueLocateException;
import com.baidu.bigpipe.protocol.meta.exp.StripeOffsetException;

import java.net.InetSocketAddress;

import org.apache.zookeeper.KeeperException;

/**
 * Address lookup service
 * 
 */
public final class NameService {
    /**
     * Supplies the role used by lookupForSub; the constructor installs
     * DefaultPipeletInstanceRoleStrategy.
     */
    private PipeletInstanceRoleSelectStrategy roleStrategy;
    /**
     * First element of every metadata path built here, so changing it redirects all later lookups
     * to another cluster's nodes.
     */
    private String clusterName;
    private MetaLoader metaLoader;

    public MetaLoader getMetaLoader() {
        return metaLoader;
    }

    public void setMetaLoader(MetaLoader metaLoader) {
        this.metaLoader = metaLoader;
    }

    /**
     * cluster name, used as the first element of meta paths: /(clusterName)/(path in meta)
     * @param clusterName
     */
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    /**
     * constructor
     */
    public NameService(String topDomainName) {
        roleStrategy = new DefaultPipeletInstanceRoleStrategy();
        clusterName = topDomainName;
    }

    public String getClusterName() {
        return clusterName;
    }

    public PipeletInstanceRoleSelectStrategy getRoleStrategy() {
        return roleStrategy;
    }

    /**
     * roleStrategy to set
     */
    public void setRoleStrategy(PipeletInstanceRoleSelectStrategy roleStrategy) {
        this.roleStrategy = roleStrategy;
    }

    /**
     * look up address of sub stripe <br>
     * look up flow: <br>
     * pipelet->stripe->broker in the role given by the role strategy
     */
    public TopicAddress lookupForSub(String pipelet, long position)
            throws NameResolveException, KeeperException {
        // The role is read on each call, so a strategy that changes its answer takes effect on the
        // next lookup.
        return lookup(pipelet, position, roleStrategy.getCurrentRole());
    }

    /**
     * look up address of pub stripe <br>
     * look up flow: <br>
     * pipelet->stripe->broker in master role
     */
    public TopicAddress lookupForPub(String pipelet) throws NameResolveException,
            KeeperException {
        // Only a stripe whose endPos equals Long.MAX_VALUE can cover this position; if valid
        // stripes exist but none does, findStripe throws StripeOffsetException.
        return lookup(pipelet, Long.MAX_VALUE, PipeletInstanceRoleSelectStrategy.MASTER_ROLE);
    }

    /**
     * Scans stripes in list order and returns the first whose [beginPos, endPos] holds the
     * position. Example with stripes [100,199] and [200,299]: position 150 returns the first;
     * position 0 matches none, so the oldest, [100,199], is returned; position 50 or 400 throws
     * StripeOffsetException carrying 100 as the earliest begin position.
     */
    private Stripe findStripe(String pipelet, long position) throws NameResolveException,
            KeeperException {
        String pipeletPath = "/" + clusterName + "/meta/pipelet/" + pipelet;
        String pipeletinfo = metaLoader.getMeta(pipeletPath);

        Pipelet p = JsonUtils.json2Object(pipeletinfo, Pipelet.class);
        if (p.getStripes() != null && p.getStripes().size() > 0) {
            long minBeginPos = Long.MAX_VALUE;
            Stripe oldestStripe = null;
            for (Stripe s : p.getStripes()) {
                // Stripes with beginPos of zero or below, or beginPos past endPos, are ignored
                // both for matching and for choosing the oldest.
                if (s.getBeginPos() > 0 && s.getBeginPos() <= s.getEndPos()) {
                    if (s.getBeginPos() < minBeginPos) {
                        minBeginPos = s.getBeginPos();
                        oldestStripe = s;
                    }
                    if (s.getBeginPos() <= position && s.getEndPos() >= position) {
                        return s;
                    }
                }
            }

            // Position 0 can never fall inside a valid stripe because beginPos must be positive,
            // so it is treated as a request for the earliest data.
            if (position == 0 && oldestStripe != null) {
                return oldestStripe;
            }

            // Valid stripes exist but none covers the position, so the caller learns where the
            // earliest stripe begins.
            if (oldestStripe != null) {
                throw new StripeOffsetException(pipelet, position, oldestStripe.getBeginPos());
            }
        }

        // Reached when the stripe list is null, empty or holds no valid stripe.
        throw new NameResolveException(pipelet, position, "stripe for offset " + position
                + " failed: no stripe exists");
    }

    private BrokerGroup getGroup(Stripe s) throws KeeperException {
        String groupPath = String.format("/%s/meta/broker_group/%s", clusterName,
                s.getServingGroup());
        String groupInfo = metaLoader.getMeta(groupPath);

        return JsonUtils.json2Object(groupInfo, BrokerGroup.class);
    }

    /**
     * Maps ZooKeeper NONODE and NOAUTH differently by stage: failing to read the pipelet node
     * means the caller's pipelet name is bad, giving InvalidParameter, while failing to read a
     * group that an existing stripe names means the stored metadata disagrees, giving
     * NameServiceUnkownException. Any other KeeperException code is rethrown unchanged.
     */
    private TopicAddress lookup(String pipelet, long position, int role)
            throws NameResolveException, KeeperException {
        Stripe stripe;

        try {
            stripe = findStripe(pipelet, position);
        } catch (KeeperException e) {
            if (e.code() == KeeperException.Code.NONODE
                    || e.code() == KeeperException.Code.NOAUTH) {
                throw new InvalidParameter("no access to path " + e.getPath(), e);
            }
            throw e;
        }

        BrokerGroup group;
        try {
            group = getGroup(stripe);
        } catch (KeeperException e) {
            if (e.code() == KeeperException.Code.NONODE
                    || e.code() == KeeperException.Code.NOAUTH) {
                throw new NameServiceUnkownException("zookeeper information inconsistency! "
                        + "no access to " + e.getPath(), e);
            }
            throw e;
        }

        TopicAddress addr = new TopicAddress();
        addr.setStripe(stripe);

        // The first broker with the requested role wins; a null or empty broker list, or no broker
        // in that role, falls through to the exception below.
        if (group.getBrokers() != null && group.getBrokers().size() > 0) {
            for (Broker broker : group.getBrokers()) {
                if (broker.getRole() == role) {
                    addr.setAddress(new InetSocketAddress(broker.getIp(), broker.getPort()));
                    return addr;
                }
            }
        }

        throw new NameServiceUnkownException("zookeeper information inconsistency! " + "group "
                + stripe.getServingGroup() + " information is abnormal");
    }

    /**
     * queuelookup 1.get queue Addr by zkFilter /xxxx/_register/queueName <br>
     * 2.QueueAddress parser if queue's path not exit throw InvalidParameter
     * 
     * @param queueName
     * @throws QueueLocateException
     * @throws KeeperException
     */
    public QueueAddress lookupQueue(String queueName) throws QueueLocateException, KeeperException {
        // A KeeperException with another code, such as a lost connection, is rethrown.
        String queueAddr = "";
        // InvalidParameter is unchecked and is not caught by the handlers below, so a missing
        // queue node reaches the caller as InvalidParameter rather than QueueLocateException.
        try {
            // /(clusterName)/meta/queue/(queueName) queue's path
            String queuePath = String.format("/%s/meta/queue/%s", clusterName, queueName);
            // if queue not exist , throw exception
            if (metaLoader.stat(queuePath) == null) {
                throw new InvalidParameter("queue " + queueName + " not exist in " + "cluster "
                        + clusterName);
            }
            // get queue's registered address
            String queueNamePath = String.format("/%s/_register/%s", clusterName, queueName);
            byte[] bytes = metaLoader.get(queueNamePath);
            // Bytes are decoded with the platform default charset and every NUL character is
            // stripped before parsing.
            queueAddr = new String(bytes).replaceAll("\0", "");
        } catch (KeeperException e) {
            if (e.code() == KeeperException.Code.NONODE
                    || e.code() == KeeperException.Code.NOAUTH) {
                throw new QueueLocateException(queueName,
                        "can't location queue, may be dead or not started", e);
            }
            throw e;
        } catch (InterruptedException e) {
            throw new QueueLocateException(queueName,
                    "reading zookeeper interrupted", e);
        }
        // QueueAddress parser
        String[] parts = queueAddr.split(":");
        // Expects host:port, for example "broker1:8080" gives host broker1 and port 8080; a
        // missing colon makes parts[1] throw, and a non-numeric port fails parseInt, both becoming
        // QueueLocateException.
        try {
            InetSocketAddress intAddress = new InetSocketAddress(parts[0], Integer.parseInt(parts[1]));
            QueueAddress addr = new QueueAddress();
            addr.setAddress(intAddress);
            addr.setQueueName(queueName);
            return addr;
        }catch(Exception e){
            throw new QueueLocateException(queueName,
                    "process queue address failed", e);
        }

    }
}

/*
 * Stand-in for the pipe cluster, which can't be had here: one process that is the brokers of every
 * pipelet of one pipe, the queue server of one queue, and the ZooKeeper (a real one, in-process on
 * 127.0.0.1) that holds their meta. Messages live in memory for as long as it runs. It reuses the
 * driver's own frames, commands and meta classes.
 */
package com.baidu.bigpipe.stub;

import com.baidu.bigpipe.protocol.BigpipePacket;
import com.baidu.bigpipe.protocol.McpackCommand;
import com.baidu.bigpipe.protocol.QueueAck;
import com.baidu.bigpipe.protocol.QueueMessage;
import com.baidu.bigpipe.protocol.QueueRequest;
import com.baidu.bigpipe.protocol.meta.PipeletInstanceRoleSelectStrategy;
import com.baidu.bigpipe.protocol.meta.concept.Broker;
import com.baidu.bigpipe.protocol.meta.concept.BrokerGroup;
import com.baidu.bigpipe.protocol.meta.concept.Pipelet;
import com.baidu.bigpipe.protocol.meta.concept.Stripe;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol.AckCommand;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol.BigpipeCommand;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol.BigpipeCommand.CommandType;
import com.baidu.bigpipe.protocol.pb.BigpipePBProtocol.MessageCommand;
import com.baidu.bigpipe.transport.AbstractSessionSocketStream;
import com.baidu.bigpipe.transport.NSHead;
import com.baidu.bigpipe.transport.NsHeadReciever;
import com.google.gson.Gson;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public class PipeCluster implements Closeable {

    private static final String HOST = "127.0.0.1";

    private final int zkPort;
    private final String cluster;
    private final String pipe;
    private final int pipelets;
    private final int brokerPort;
    private final String queue;
    private final int queuePort;

    private ServerCnxnFactory zk;
    private ServerSocket brokers;
    private ServerSocket queueServer;
    private volatile boolean closed;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    /**
     * Stored messages by destination (the stripe P_i); message id n is at index n - 1.
     */
    private final Map<String, List<byte[]>> topics = new LinkedHashMap<>();
    /**
     * Highest session message id taken, by session id and destination.
     */
    private final Map<String, Long> sessions = new HashMap<>();
    /**
     * Queue messages not yet sent to a subscriber, oldest first.
     */
    private final Deque<QueueMessage> pending = new ArrayDeque<>();

    /**
     * Port 0 takes a free port.
     */
    public PipeCluster(int zkPort, String cluster, String pipe, int pipelets, int brokerPort,
            String queue, int queuePort) {
        this.zkPort = zkPort;
        this.cluster = cluster;
        this.pipe = pipe;
        this.pipelets = pipelets;
        this.brokerPort = brokerPort;
        this.queue = queue;
        this.queuePort = queuePort;
        for (int i = 0; i < pipelets; i++) {
            topics.put(pipe + "_" + i, new ArrayList<>());
        }
    }

    /**
     * Settings are system properties: zk.port, cluster, pipe, pipelets, broker.port, queue and
     * queue.port.
     */
    public static void main(String[] args) throws Exception {
        PipeCluster c = new PipeCluster(Integer.getInteger("zk.port", 2181),
                System.getProperty("cluster", "cluster"), System.getProperty("pipe", "pipe"),
                Integer.getInteger("pipelets", 2), Integer.getInteger("broker.port", 8700),
                System.getProperty("queue", "queue"), Integer.getInteger("queue.port", 8701));
        c.start();
        Runtime.getRuntime().addShutdownHook(new Thread(c::close));
        Thread.currentThread().join();
    }

    public PipeCluster start() throws Exception {
        File dir = Files.createTempDirectory("pipe-zk").toFile();
        zk = ServerCnxnFactory.createFactory(new InetSocketAddress(HOST, zkPort), 100);
        zk.startup(new ZooKeeperServer(dir, dir, 2000));
        InetAddress loopback = InetAddress.getByName(HOST);
        brokers = new ServerSocket(brokerPort, 50, loopback);
        queueServer = new ServerSocket(queuePort, 50, loopback);
        writeMeta();
        accept(brokers, this::serveTopic);
        accept(queueServer, this::serveQueue);
        System.out.println("zookeeper " + getZkConnectString() + ", cluster " + cluster
                + ", pipe " + pipe + " with " + pipelets + " pipelets");
        System.out.println("broker " + HOST + ":" + getBrokerPort() + ", queue " + queue + " at "
                + HOST + ":" + getQueuePort());
        return this;
    }

    public String getZkConnectString() {
        return HOST + ":" + zk.getLocalPort();
    }

    public int getBrokerPort() {
        return brokers.getLocalPort();
    }

    public int getQueuePort() {
        return queueServer.getLocalPort();
    }

    @Override
    public void close() {
        closed = true;
        for (Socket s : sockets) {
            quietClose(s);
        }
        quietClose(brokers);
        quietClose(queueServer);
        synchronized (this) {
            notifyAll();
        }
        zk.shutdown();
    }

    private void writeMeta() throws Exception {
        Gson gson = new Gson();
        ZooKeeper client = new ZooKeeper(getZkConnectString(), 10000, e -> { });
        try {
            for (int i = 0; i < pipelets; i++) {
                Stripe stripe = new Stripe();
                stripe.setName(pipe + "_" + i);
                stripe.setBeginPos(1);
                stripe.setEndPos(Long.MAX_VALUE);
                stripe.setServingGroup("G_" + i);
                Pipelet pipelet = new Pipelet();
                pipelet.setStripes(Arrays.asList(stripe));
                create(client, "/" + cluster + "/meta/pipelet/" + pipe + "_" + i, gson.toJson(pipelet));

                BrokerGroup group = new BrokerGroup();
                group.setName("G_" + i);
                group.setBrokers(Arrays.asList(
                        broker(PipeletInstanceRoleSelectStrategy.MASTER_ROLE),
                        broker(PipeletInstanceRoleSelectStrategy.SLAVE_ROLE)));
                create(client, "/" + cluster + "/meta/broker_group/G_" + i, gson.toJson(group));
            }
            String address = HOST + ":" + getQueuePort();
            create(client, "/" + cluster + "/meta/queue/" + queue, address);
            create(client, "/" + cluster + "/_register/" + queue, address);
        } finally {
            client.close();
        }
    }

    private Broker broker(int role) {
        Broker b = new Broker();
        b.setRole(role);
        b.setIp(HOST);
        b.setPort(getBrokerPort());
        return b;
    }

    private static void create(ZooKeeper zk, String path, String data) throws Exception {
        String parent = path.substring(0, path.lastIndexOf('/'));
        if (!parent.isEmpty() && zk.exists(parent, false) == null) {
            create(zk, parent, "");
        }
        zk.create(path, data.getBytes(StandardCharsets.UTF_8), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.PERSISTENT);
    }

    private interface Connection {
        void serve(Socket socket) throws Exception;
    }

    private void accept(ServerSocket server, Connection connection) {
        Thread acceptor = new Thread(() -> {
            while (!closed) {
                try {
                    Socket s = server.accept();
                    sockets.add(s);
                    Thread t = new Thread(() -> {
                        try {
                            connection.serve(s);
                        } catch (Exception e) {
                            if (!closed) {
                                System.out.println("connection ended: " + e);
                            }
                        } finally {
                            quietClose(s);
                            sockets.remove(s);
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    // ---- topic protocol ----

    private void serveTopic(Socket socket) throws Exception {
        NsHeadReciever reciever = new NsHeadReciever();
        OutputStream out = socket.getOutputStream();
        ByteBuffer frame;
        while ((frame = reciever.blockRecieve(socket)) != null) {
            BigpipePacket packet = AbstractSessionSocketStream.parseCommand(frame);
            BigpipeCommand cmd = packet.getCommand();
            BigpipeCommand.Builder reply = BigpipeCommand.newBuilder();
            String destination = destination(cmd);
            if (!topics.containsKey(destination)) {
                send(out, error(1, "unknown destination " + destination), null);
                continue;
            }
            if (cmd.getType() == CommandType.BMQ_CONNECT) {
                String key = cmd.getConnect().getSessionId() + "/" + destination;
                synchronized (this) {
                    reply.setType(CommandType.BMQ_CONNECTED).getConnectedBuilder()
                            .setSessionMessageId(sessions.getOrDefault(key, 0L));
                }
                send(out, reply.build(), null);
            } else if (cmd.getType() == CommandType.BMQ_SEND) {
                MessageCommand m = cmd.getMessage();
                long id = store(destination, m.getSessionId(), m.getSessionMessageId(),
                        packet.getPayload() == null ? new byte[0] : packet.getPayload());
                reply.setType(CommandType.BMQ_ACK).getAckBuilder().setDestination(destination)
                        .setStatus(0).setReceiptId(m.getReceiptId()).setTopicMessageId(id);
                send(out, reply.build(), null);
            } else if (cmd.getType() == CommandType.BMQ_SUBSCRIBE) {
                reply.setType(CommandType.BMQ_RECEIPT).getSubscribeBuilder()
                        .setDestination(destination)
                        .setReceiptId(cmd.getSubscribe().getReceiptId());
                send(out, reply.build(), null);
                deliver(socket, reciever, destination, cmd.getSubscribe().getStartPoint(),
                        cmd.getSubscribe().getReceiptId());
                return;
            } else {
                send(out, error(2, "unknown command " + cmd.getType()), null);
            }
        }
    }

    private static String destination(BigpipeCommand cmd) {
        switch (cmd.getType()) {
        case BMQ_CONNECT:
            return cmd.getConnect().getTopicName();
        case BMQ_SEND:
            return cmd.getMessage().getDestination();
        case BMQ_SUBSCRIBE:
            return cmd.getSubscribe().getDestination();
        default:
            return cmd.getAck().getDestination();
        }
    }

    private static BigpipeCommand error(int code, String text) {
        BigpipeCommand.Builder b = BigpipeCommand.newBuilder().setType(CommandType.BMQ_ERROR);
        b.getErrorBuilder().setCode(code).setText(text);
        return b.build();
    }

    private synchronized long store(String destination, String session, long sessionMessageId,
            byte[] payload) {
        List<byte[]> messages = topics.get(destination);
        messages.add(payload);
        long id = messages.size();
        sessions.merge(session + "/" + destination, sessionMessageId, Math::max);
        QueueMessage q = new QueueMessage();
        q.setPipe_name(pipe);
        q.setPipelet_id(Integer.parseInt(destination.substring(pipe.length() + 1)));
        q.setPipelet_msg_id(id);
        q.setSeq_id(1);
        q.setMsg_body(payload);
        pending.addLast(q);
        notifyAll();
        return id;
    }

    /**
     * Sends the stored messages from startPoint on (-1: from the next one stored), each after the
     * subscriber has acked the one before.
     */
    private void deliver(Socket socket, NsHeadReciever reciever, String destination,
            long startPoint, String receiptId) throws Exception {
        List<byte[]> messages = topics.get(destination);
        long id;
        synchronized (this) {
            id = startPoint == -1 ? messages.size() + 1 : Math.max(1, startPoint);
        }
        OutputStream out = socket.getOutputStream();
        while (true) {
            byte[] payload;
            synchronized (this) {
                while (messages.size() < id && !closed) {
                    wait();
                }
                if (closed) {
                    return;
                }
                payload = messages.get((int) id - 1);
            }
            BigpipeCommand.Builder msg = BigpipeCommand.newBuilder().setType(CommandType.BMQ_MESSAGE);
            msg.getMessageBuilder().setDestination(destination).setTopicMessageId(id)
                    .setReceiptId(receiptId);
            send(out, msg.build(), payload);
            ByteBuffer ack = reciever.blockRecieve(socket);
            if (ack == null) {
                return;
            }
            AckCommand a = AbstractSessionSocketStream.parseCommand(ack).getCommand().getAck();
            if (a.getTopicMessageId() == id) {
                id++;
            }
        }
    }

    private static void send(OutputStream out, BigpipeCommand cmd, byte[] payload)
            throws IOException {
        byte[] c = cmd.toByteArray();
        int bodyLen = 4 + c.length + (payload == null ? 0 : payload.length);
        NSHead head = NSHead.factory("pipe-stub");
        head.setBodyLen(bodyLen);
        ByteBuffer b = ByteBuffer.allocate(NSHead.HEAD_LEN + bodyLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put(head.toBytes()).putInt(c.length).put(c);
        if (payload != null) {
            b.put(payload);
        }
        out.write(b.array());
        out.flush();
    }

    // ---- queue protocol ----

    /**
     * After a QueueRequest for this queue, a writer thread sends the pending messages, up to
     * window_size not yet acked, while this thread takes the acks. Whatever is unacked when the
     * connection ends goes back to the front of the pending messages.
     */
    private void serveQueue(Socket socket) throws Exception {
        NsHeadReciever reciever = new NsHeadReciever();
        ByteBuffer frame = reciever.blockRecieve(socket);
        if (frame == null) {
            return;
        }
        QueueRequest request = McpackCommand.bufferToProtocol(frame, QueueRequest.class);
        if (request.getCmd_no() != McpackCommand.REQ_QUEUE_DATA
                || !queue.equals(request.getQueue_name())) {
            return;
        }
        int window = Math.max(1, request.getWindow_size());
        List<QueueMessage> unacked = new ArrayList<>();
        Thread writer = new Thread(() -> {
            try {
                OutputStream out = socket.getOutputStream();
                while (true) {
                    QueueMessage next;
                    synchronized (this) {
                        while (!closed && !socket.isClosed()
                                && (pending.isEmpty() || unacked.size() >= window)) {
                            wait(200);
                        }
                        if (closed || socket.isClosed()) {
                            return;
                        }
                        next = pending.pollFirst();
                        unacked.add(next);
                    }
                    ByteBuffer b = McpackCommand.protocolToBuffer(next);
                    out.write(b.array(), 0, b.limit());
                    out.flush();
                }
            } catch (Exception e) {
                quietClose(socket);
            }
        });
        writer.setDaemon(true);
        writer.start();
        try {
            while ((frame = reciever.blockRecieve(socket)) != null) {
                QueueAck ack = McpackCommand.bufferToProtocol(frame, QueueAck.class);
                if (ack.getCmd_no() != McpackCommand.ACK_QUEUE_TRUE_DATA) {
                    continue;
                }
                synchronized (this) {
                    unacked.removeIf(m -> m.getPipelet_id() == ack.getPipelet_id()
                            && m.getPipelet_msg_id() == ack.getPipelet_msg_id());
                    notifyAll();
                }
            }
        } finally {
            quietClose(socket);
            synchronized (this) {
                for (int i = unacked.size() - 1; i >= 0; i--) {
                    pending.addFirst(unacked.get(i));
                }
                unacked.clear();
                notifyAll();
            }
        }
    }

    private static void quietClose(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }
}

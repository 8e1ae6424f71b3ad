/*
 * Runs one publisher connection on a single NIO event-loop thread. start stores the config, builds
 * the connection, starts the named loop thread and blocks until the loop reports that it is
 * running. Each round selects and passes readable and writable keys through readCore and writeCore
 * to the subclass's read and write. Their results set the sessionRuntime flags that decide when
 * tryToStartNewTask fetches the next WriteTask and whether TCP must be reopened first. shutDown
 * sets a flag, waits for the loop's handleShutDown countdown, then closes the selector and the
 * channel.
 */
package com.baidu.bigpipe.transport.pub;

import com.baidu.bigpipe.protocol.meta.NameService;
import com.baidu.bigpipe.protocol.meta.concept.TopicAddress;
import com.baidu.bigpipe.protocol.meta.exp.NameResolveException;
import com.baidu.bigpipe.transport.BigpipeSessionSupport;
import com.baidu.bigpipe.transport.Receiver;
import com.baidu.bigpipe.transport.conf.BigPipeConf;
import com.baidu.bigpipe.transport.conf.SocketConf;
import com.baidu.bigpipe.transport.pub.context.ReadContext;
import com.baidu.bigpipe.transport.pub.context.ReadState;
import com.baidu.bigpipe.transport.pub.context.WriteState;
import com.baidu.bigpipe.transport.pub.context.WriteTask;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNioSession extends BigpipeSessionSupport {
   
    private static final Logger  LOGGER = LoggerFactory
                                                .getLogger(AbstractNioSession.class);

    /**
     * When true, write interest is added on top of read so that writes and replies overlap; when
     * false, the key alternates between write-only and read-only.
     */
    protected boolean duplexMode = true;
    
    protected volatile Selector selector;

    
    /**
     * True only while rebuildSeletor is moving keys to a new selector.
     */
    private AtomicBoolean reBuilding;

    /**
     * Publisher threads set this with compareAndSet to ask for one wakeup; the loop clears it
     * before every select.
     */
    protected AtomicBoolean wakenUp;

    private boolean avoidEpollBug;

    /**
     * Milliseconds passed to select; runningFunction derives its early-return threshold from the
     * value present when the loop starts.
     */
    protected volatile int selecttimeout;

    protected int publisherTryMaxCount;
    
    /**
     * Its flags are used mostly on the loop thread; hasError is volatile because publisher threads
     * read it.
     */
    protected final SessionRuntime sessionRuntime;

    /**
     * Null means no open connection, and the loop then marks itself as waiting for a task.
     */
    protected volatile SocketChannel tcpConnect;  
    protected volatile SocketConf socketConf;

    public AbstractNioSession() {
        try {
            selector = Selector.open();
        } catch (IOException e) {
            LOGGER.error("init failed.", e);
            throw new RuntimeException(e);
        }
        reBuilding = new AtomicBoolean();
        wakenUp = new AtomicBoolean();
        avoidEpollBug = true;
        selecttimeout = 500;
        publisherTryMaxCount = 3;
        sessionRuntime=new SessionRuntime();
    }

    public SocketConf getSocketConf() {
        return socketConf;
    }

    public void setSocketConf(SocketConf socketConf) {
        this.socketConf = socketConf;
    }
    
    public Receiver getReciever() {
        return reciever;
    }

    public void setReciever(Receiver reciever) {
        this.reciever = reciever;
    }

    public boolean isDuplexMode() {
        return duplexMode;
    }

    public void setDuplexMode(boolean duplexMode) {
        this.duplexMode = duplexMode;
    }

    public int getPublisherTryMaxCount() {
        return publisherTryMaxCount;
    }

    public void setPublisherTryMaxCount(int publisherTryMaxCount) {
        this.publisherTryMaxCount = publisherTryMaxCount;
    }

    public void shutDown() {
        lifeController.setShutDown(true);
        try {
            // Waits up to shutDownTimeout minutes for handleShutDown's countdown. The selector and
            // channel are closed even if that wait times out or this thread is interrupted.
            lifeController.getShutDownWait().await(socketConf.getShutDownTimeout(),TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see it; closing goes ahead anyway.
            Thread.currentThread().interrupt();
        }
        try {
            selector.close();
        } catch (IOException e) {
            LOGGER.error("shutdown error, ignore.", e);
        }
        safeCloseTcpConnect();
    }
    
    @Override
    protected void continueConfig(BigPipeConf conf) {
        // Subclasses extend this method; here only the select timeout is taken from the config.
        selecttimeout = conf.getSelecttimeout();
    }
    
    @Override
    protected TopicAddress lookupAddr(NameService ns,String pipeletName) throws NameResolveException, KeeperException {
        return ns.lookupForPub(pipeletName);
    }

    /**
     * Called for a key that could not be moved during rebuildSeletor.
     */
    protected abstract void handleSelectorException(SelectionKey key);

    protected abstract void handleTimeout();

    protected abstract WriteState write(SelectionKey k);

    protected abstract ReadState read(SelectionKey k);

    /**
     * Returning null means there is nothing to send yet; waitTask stays set, so the loop asks
     * again next round.
     */
    protected abstract WriteTask startNewTask();

    protected abstract void configTask(WriteTask task, boolean reConnect);

    /**
     * Called only when needOpenTcp was set; afterwards tcpConnect must be registered with the
     * current selector, because tryToStartNewTask dereferences its key.
     */
    protected abstract void ensureTcp();

    /**
     * Must count down lifeController's shutdown wait, or shutDown blocks for the full timeout.
     */
    protected abstract void handleShutDown();
    
    @Override
    public final void start(BigPipeConf conf) {
        // Kept so that shutDown can read the shutdown timeout later.
        socketConf=conf;
        buildConnect(true,conf);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                runningFunction();
            }
        });

        // Example: thread name "orders" and thread id 42 give "bigpipe-client-thread-orders-42";
        // with no thread name the result is "bigpipe-client-thread-42".
        String threadName="bigpipe-client-thread-";
        if(conf.getThreadName()!=null){
            threadName+=conf.getThreadName()+"-";
        }
        t.setName(threadName + t.getId());
        t.start();
        try {
            // Returns only after runningFunction has counted down threadRunning, so the loop
            // thread is live when start returns.
            lifeController.getThreadRunning().await();
        } catch (InterruptedException e) {
            LOGGER.error("start thread error.", e);
            throw new RuntimeException(e);
        }
    }
    
    @Override
    protected final void safeCloseTcpConnect() {

        // The volatile field is read once, so the close acts on a single channel even if another
        // path clears the field.
        SocketChannel current = tcpConnect;
        if (current == null) {
            return;
        }
        try {
            current.configureBlocking(false);
            current.close();
        } catch (IOException e) {
            LOGGER.info("safeCloseTcpConnect", e);
        } finally {
            // Cleared even when close fails, so the loop treats the session as disconnected.
            tcpConnect = null;
        }
    }
    
    private void runningFunction() {
        // Counts consecutive selects that returned nothing well before their timeout.
        int selectReturnsImmediately = 0;

        // The threshold is 80% of the select timeout in nanoseconds: 500 ms gives 400,000,000 ns.
        long minSelectTimeout = TimeUnit.MILLISECONDS
                .toNanos(selecttimeout) * 80 / 100;
        boolean wakenupFromLoop = false;
        // Releases start(), which is blocked on this latch.
        lifeController.getThreadRunning().countDown();
        while (true) {
            wakenUp.set(false);
            int selected = 0;
            long beforeSelect = System.nanoTime();
            try {
                selected = selector.select(selecttimeout);
            } catch (ClosedSelectorException ce) {
                // If shutDown closes the selector while the loop is still running, for example
                // after its wait timed out, the loop thread ends here with this exception.
                throw new RuntimeException(ce);
            } catch (CancelledKeyException e) {
                LOGGER.info("maybe jdk epoll bug", e);
                // Setting -1 keeps this round out of both the early-return count and key dispatch.
                selected=-1;
            } catch (IOException e) {
                LOGGER.info("selecor.select", e);
            }

            // select returning early with nothing selected too often: rebuild the selector
            if (avoidEpollBug && selected == 0 && !wakenupFromLoop
                    && !wakenUp.get()) {
                long timeBlocked = System.nanoTime() - beforeSelect;
                // An empty select that returned before 80% of the timeout counts as early, unless
                // an unconnected channel is found below.
                if (timeBlocked < minSelectTimeout) {
                    boolean notConnected = false;

                    // Keys whose channel is not connected are cancelled, and finding any such key
                    // resets the counter instead of incrementing it.
                    for (SelectionKey key : selector.keys()) {
                        SelectableChannel ch = key.channel();
                        try {
                            if (ch instanceof DatagramChannel
                                    && !((DatagramChannel) ch)
                                            .isConnected()
                                    || ch instanceof SocketChannel
                                    && !((SocketChannel) ch)
                                            .isConnected()) {
                                notConnected = true;
                                key.cancel();
                            }
                        } catch (CancelledKeyException e) {
                        }
                    }
                    if (notConnected) {
                        selectReturnsImmediately = 0;
                    } else {
                        selectReturnsImmediately++;
                    }
                } else {
                    selectReturnsImmediately = 0;
                }

                // After 1024 early empty selects in a row, the selector is replaced and the round
                // restarts without dispatching keys.
                if (selectReturnsImmediately == 1024) {

                    rebuildSeletor();
                    selectReturnsImmediately = 0;
                    wakenupFromLoop = false;
                    continue;
                }
            } else {
                selectReturnsImmediately = 0;
            }

            // A publisher asked for a wakeup after this select began. Waking now makes the next
            // select return at once, and wakenupFromLoop keeps that return out of the early-return
            // count.
            if (wakenUp.get()) {
                wakenupFromLoop = true;
                selector.wakeup();
            } else {
                wakenupFromLoop = false;
            }

            if (selected > 0) {
                Set<SelectionKey> keys = selector.selectedKeys();
                Iterator<SelectionKey> i = keys.iterator();
                ReadState state;
                while (i.hasNext()) {
                    final SelectionKey k = i.next();
                    // Removed first so the next select does not report this key again.
                    i.remove();
                    if (k.isReadable()) {
                        state = readCore(k);
                        if (state == ReadState.ReadEOF
                                || state == ReadState.Error) {
                            // The connection was just closed, so the rest of this batch is
                            // dropped; leftover keys are cleared below.
                            break;
                        }
                    }
                    if (k.isWritable()) {
                        WriteState wstate = writeCore(k);
                        if (wstate == WriteState.Error) {
                            break;
                        }
                    }
                }
                if (keys.size() > 0) {
                    keys.clear();
                }

                // Leaves the loop, which then calls handleShutDown once.
                if(lifeController.isShutDown()){
                    break;
                }
            }
            
            if(lifeController.isShutDown()){
                handleShutDown();
                return;
            }
            
            // Called every round, whether or not any key fired.
            handleTimeout();
            
            if (tcpConnect == null) {
                if(LOGGER.isDebugEnabled()){
                LOGGER.debug("tcp is null, there is not task, need to wait new task.");
                }
                sessionRuntime.waitTask=true;
            }

            if(lifeController.isShutDown()){
                break;
            }
            
            // waitTask is set only in the initial state, after a finished or empty write, after a
            // finished half-duplex read, or when there is no connection.
            if (sessionRuntime.waitTask) {
                tryToStartNewTask();
            }
        }

        handleShutDown();
    }
    
    protected void tryToStartNewTask() {
     
        final boolean reConnect=sessionRuntime.needOpenTcp;
        
        WriteTask newTask = startNewTask();

        if (newTask != null) {

            if (reConnect) {
                ensureTcp();
                sessionRuntime.needOpenTcp=false;
            }

            configTask(newTask, reConnect);

            // Assumes tcpConnect is open and registered with the current selector; otherwise k is
            // null.
            SelectionKey k=tcpConnect.keyFor(selector);
            // The holder stays on the key, so each new task replaces only writeTask and the read
            // context is kept.
            AttachHolder holder=(AttachHolder)k.attachment();
            if(holder==null){
                holder=new AttachHolder();
                k.attach(holder);
            }
            holder.writeTask=newTask;
            
            // On a fresh connection, read interest is cleared, so only write events are handled
            // until the write finishes.
            if (reConnect) {
                k.interestOps(k.interestOps()
                        & ~SelectionKey.OP_READ);
            }
            
            setupSelectionKeyInterest(k);

            sessionRuntime.waitTask=false;
        }

    }
    
  
    /**
     * Example: a key with OP_READ becomes OP_READ|OP_WRITE in duplex mode, but in half-duplex mode
     * it becomes OP_WRITE alone.
     */
    private void setupSelectionKeyInterest(final SelectionKey k){
        if (duplexMode) {
            k.interestOps(k.interestOps() | SelectionKey.OP_WRITE);
        } else {
            k.interestOps(SelectionKey.OP_WRITE);
        }
    }

    
    /**
     * EOF and Error both close the connection and set needOpenTcp, so the next task reopens TCP. A
     * finished read in half-duplex mode frees the session for the next task.
     */
    private ReadState readCore(SelectionKey k) {
        ReadState state = read(k);
        if (state == ReadState.ReadEOF) {
            LOGGER.info("read eof,close tcp, waiting next connect...");
            safeCloseTcpConnect();
            sessionRuntime.needOpenTcp = true;
        }
        if (state == ReadState.Finish && !duplexMode) {
            sessionRuntime.waitTask = true;
        }

        if (state == ReadState.Error) {
            LOGGER.info("read error, and close tcp, waiting next connect...");
            safeCloseTcpConnect();
            sessionRuntime.needOpenTcp=true;
        }
        return state;
    }

    /**
     * NoTask drops write interest until a new task adds it back. Finish switches a half-duplex key
     * to read-only to await the reply. In duplex mode, Finish keeps write interest, adds read and
     * lets a new task start.
     */
    private WriteState writeCore(SelectionKey k) {
        WriteState state = write(k);
        if (state == WriteState.NoTask) {
            sessionRuntime.waitTask = true;
            k.interestOps(k.interestOps() & ~SelectionKey.OP_WRITE);
        }
        if (state == WriteState.Finish) {
            if (!duplexMode) {
                k.interestOps(SelectionKey.OP_READ);
            } else {
                sessionRuntime.waitTask = true;
                k.interestOps(k.interestOps() | SelectionKey.OP_READ);
            }
        }
        return state;
    }

    
    /**
     * Moves every registration from the old selector to a new one with the same interest set and
     * attachment, then swaps the field and closes the old selector.
     */
    private void rebuildSeletor() {

        final Selector oldSelector = selector;
        final Selector newSelector;

        try {
            newSelector = Selector.open();
        } catch (Exception e) {
            LOGGER.info("rebuildSeletor", e);
            // If no new selector can be opened, the old one stays in use.
            return;
        }
        
        reBuilding.set(true);
        for (;;) {
            try {
                for (SelectionKey key : oldSelector.keys()) {
                    try {
                        // Skips channels already moved, so a retry after
                        // ConcurrentModificationException does not register a channel twice.
                        if (key.channel().keyFor(newSelector) != null) {
                            continue;
                        }
                        int interestOps = key.interestOps();
                        key.cancel();
                        key.channel().register(newSelector, interestOps,
                            key.attachment());

                    } catch (Exception e) {
                        LOGGER.error("rebuildSeletor", e);
                        // A key that fails to move is handed to the subclass, and the remaining
                        // keys continue.
                        handleSelectorException(key);
                    }
                }
                break;
            } catch (ConcurrentModificationException e) {
                continue;
            }
        }
        synchronized (this) {
            selector = newSelector;
        }
        reBuilding.set(false);
        try {
            oldSelector.close();
        } catch (Throwable t) {
            LOGGER.error("oldSelector.close", t);
        }
    }
    
    /**
     * Per-key attachment; rebuildSeletor copies it to the new key, so the current WriteTask and
     * ReadContext survive a rebuild.
     */
    protected static class AttachHolder{
        WriteTask writeTask;
        ReadContext rc;
    }
    
    /**
     * waitTask starts true, so the first round tries to start a task; needOpenTcp starts false, so
     * that first task does not call ensureTcp.
     */
    static class SessionRuntime{
        boolean waitTask=true;
        volatile boolean hasError=false;
        boolean needOpenTcp=false;
    }
 
}

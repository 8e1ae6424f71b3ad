/*
 * Turns user publish calls into work for the session's selector thread. Each call fails fast with
 * PushException if the session has an error or is shutting down. Otherwise it takes one send-limit
 * token per message from the PublishStrategy, rechecks the state, hands the message or list to the
 * strategy and wakes the selector so it can write. When the loop thread sees shutdown, it calls
 * handleShutDown, which lets the strategy settle pending work and then releases the thread blocked
 * in shutDown.
 */
package com.baidu.bigpipe.transport.pub;

import com.baidu.bigpipe.exp.PushException;
import com.baidu.bigpipe.protocol.LogIdGen;
import com.baidu.bigpipe.protocol.SequenceLogIdGen;
import com.baidu.bigpipe.transport.conf.BigPipeConf;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractNioPublisher extends AbstractNioSession implements
        AsynchronousPublisher {

    private static final Logger LOGGER = LoggerFactory
                                               .getLogger(AbstractNioPublisher.class);
    
    /**
     * Must be set before start, since continueConfig and every publish dereference it.
     */
    protected PublishStrategy pubStrategy;
    
    protected LogIdGen idGen = new SequenceLogIdGen();

    public PublishStrategy getPubStrategy() {
        return pubStrategy;
    }

    public void setPubStrategy(PublishStrategy pubStrategy) {
        this.pubStrategy = pubStrategy;
    }
    
    @Override
    public void applyMessageIdGen(LogIdGen idGen) {
        this.idGen=idGen;
    }

    @Override
    protected void continueConfig(BigPipeConf conf) {
        super.continueConfig(conf);
        pubStrategy.applySocketConf(conf);
    }
    
    @Override
    public SendFutrue publish(final Message m) throws PushException {

        final SendFutrueImpl futrue = new SendFutrueImpl();
        // A single message carries its own future, while the list form passes one shared future to
        // the strategy.
        m.future=futrue;
        
        pushMessage(new PushMessageHandler(){

            @Override
            public void push() {
                pubStrategy.submitMessage(m);
            }

            @Override
            public int getMessageListCount() {
                return 1;
            }});

        return futrue;
    }

    @Override
    public SendFutrue publish(final List<Message> m) throws PushException {
        final SendFutrueImpl futrue = new SendFutrueImpl();
        
        pushMessage(new PushMessageHandler(){

            @Override
            public void push() {
                pubStrategy.submitMessage(m, futrue);
            }

            @Override
            public int getMessageListCount() {
                return m.size();
            }});

        return futrue;
    }
    
    @Override
    protected void handleShutDown() {
        pubStrategy.handleShutDown(pipeRuntime.getSessionIdProvider());
        lifeController.getShutDownWait().countDown();
    }
    
    @Override
    public void shutDown() {
        super.shutDown();
    }
    
    @Override
    protected void waitingForConnect(int cnt) {
        LOGGER.info("get address from zk failed, sleep 500 ms.");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
    }
    
    private void checkErrOrShutdown() throws PushException {
        // When both conditions hold, the message says "error." because hasError is tested first.
        if(sessionRuntime.hasError||lifeController.isShutDown())
            throw new PushException((sessionRuntime.hasError? "error." : "shutdown."));
    }
    
    private void pushMessage(PushMessageHandler handler) throws PushException {
        
        checkErrOrShutdown();
        
        try {
            pubStrategy.accqireToken(handler.getMessageListCount());
         
            // Rechecked because the token wait can last seconds, and the session may fail or begin
            // shutting down meanwhile.
            checkErrOrShutdown();
            
            handler.push();
            
        } catch (InterruptedException e) {
            throw new PushException();
        } catch (PushException e) {
            // Only the recheck can throw here, so the tokens just taken are given back before
            // rethrowing.
            pubStrategy.releaseToken(handler.getMessageListCount());
            throw e;
        }
        // Publishers wake the selector at most once per loop round, because runningFunction clears
        // wakenUp before each select.
        if (wakenUp.compareAndSet(false, true)) {
            selector.wakeup();
        }
    }

    private interface PushMessageHandler {
        void push();
        
        int getMessageListCount();
    }

}

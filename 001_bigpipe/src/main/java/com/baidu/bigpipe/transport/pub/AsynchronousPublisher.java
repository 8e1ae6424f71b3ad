/*
 * Declares the publisher contract: publish one message or a list and get back a SendFutrue, init
 * from a BigPipeConf, shut down, and replace the message id generator.
 */
package com.baidu.bigpipe.transport.pub;

import com.baidu.bigpipe.exp.PushException;
import com.baidu.bigpipe.protocol.LogIdGen;
import com.baidu.bigpipe.transport.conf.BigPipeConf;

import java.util.List;

public interface AsynchronousPublisher {
    
    public SendFutrue publish(Message m) throws PushException;
    
    public SendFutrue publish(List<Message> m)throws PushException;
    
    public void init(BigPipeConf conf);
    
    public void shutDown();
    
    public void applyMessageIdGen(LogIdGen idGen);
}

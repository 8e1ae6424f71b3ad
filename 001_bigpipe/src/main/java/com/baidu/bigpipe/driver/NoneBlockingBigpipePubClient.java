/*
 * Publishing contract that returns a SendFutrue for each send instead of waiting. The message
 * comes as an object with its converter, as raw bytes or as a filled pack, and failures surface as
 * PushException.
 */
package com.baidu.bigpipe.driver;

import com.baidu.bigpipe.driver.converter.pub.MessageConverter;
import com.baidu.bigpipe.exp.PushException;
import com.baidu.bigpipe.protocol.BigpipePackBuilder;
import com.baidu.bigpipe.transport.pub.SendFutrue;

public interface NoneBlockingBigpipePubClient {

    public abstract SendFutrue publish(Object object,
                                       MessageConverter converter) throws PushException;

    public abstract SendFutrue publish(byte[] messageInBytes) throws PushException;

    public abstract SendFutrue publishPack(BigpipePackBuilder packa) throws PushException;

}

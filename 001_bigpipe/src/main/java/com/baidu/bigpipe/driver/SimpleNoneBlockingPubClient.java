/*
 * Turns each publish call into one Message with a fresh log id and hands it to the publisher,
 * returning its SendFutrue at once. Objects pass through a MessageConverter, raw bytes are sent as
 * given, and a pack builder is serialized to bytes and flagged as packed.
 */
package com.baidu.bigpipe.driver;

import com.baidu.bigpipe.driver.converter.pub.MessageConverter;
import com.baidu.bigpipe.driver.converter.pub.MessageConverterHelper;
import com.baidu.bigpipe.exp.PushException;
import com.baidu.bigpipe.protocol.BigpipePackBuilder;
import com.baidu.bigpipe.transport.pub.GroupPublishStrategy;
import com.baidu.bigpipe.transport.pub.Message;
import com.baidu.bigpipe.transport.pub.PublishStrategy;
import com.baidu.bigpipe.transport.pub.SendFutrue;

/**
 * Publishes each call as one message through a GroupPublishStrategy, without waiting for the ack.
 */
public class SimpleNoneBlockingPubClient extends AbstractBigpipeClient implements
        NoneBlockingBigpipePubClient {

    @Override
    protected PublishStrategy createPublishStrategy() {
        return new GroupPublishStrategy();
    }

    /**
     * A null converter falls back to the client's: the string converter for a String, else the
     * default converter.
     */
    @Override
    public SendFutrue publish(Object object, MessageConverter converter) throws PushException {
        if (converter == null) {
            // For example, publish("abc", null) picks stringConverter and publish(42, null) picks
            // the client's converter. A byte[] ignores either one, because MessageConverterHelper
            // returns it unchanged.
            converter = object instanceof String ? stringConverter : this.converter;
        }
        return publish(MessageConverterHelper.convert(object, converter), false);
    }

    @Override
    public SendFutrue publish(byte[] messageInBytes) throws PushException {
        return publish(messageInBytes, false);
    }

    @Override
    public SendFutrue publishPack(BigpipePackBuilder packa) throws PushException {
        return publish(packa.toByteArray(), true);
    }

    private SendFutrue publish(byte[] body, boolean packed) throws PushException {
        Message m = new Message();
        m.setBody(body);
        // The log id is the decimal text of the next id from logIdGen.
        m.setLogId(String.valueOf(logIdGen.genId()));
        // This is true only when called from publishPack.
        m.packedMessage = packed;
        return publisher.publish(m);
    }
}

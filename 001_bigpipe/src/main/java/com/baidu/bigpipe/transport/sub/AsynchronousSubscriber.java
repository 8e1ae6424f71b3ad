/*
 * Contract for starting a background topic subscription with a listener and stopping it.
 */
package com.baidu.bigpipe.transport.sub;

import com.baidu.bigpipe.transport.conf.BigPipeConf;

public interface AsynchronousSubscriber {

    void startSubscribe(BigpipeMessageListener messageListener, BigPipeConf conf);

    void shutDown();
}

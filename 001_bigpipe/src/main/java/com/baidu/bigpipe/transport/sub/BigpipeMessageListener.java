/*
 * Callback receiving decoded message bodies together with their topic message id.
 */
package com.baidu.bigpipe.transport.sub;

import java.util.List;

public interface BigpipeMessageListener {

    void handle(List<Object> deliverList, long startPoint);
}

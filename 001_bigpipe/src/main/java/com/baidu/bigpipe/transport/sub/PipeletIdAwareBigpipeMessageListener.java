/*
 * Listener receiving decoded message bodies with a pipelet id and position.
 */
package com.baidu.bigpipe.transport.sub;

import java.util.List;

public interface PipeletIdAwareBigpipeMessageListener {
    void handle(List<Object> deliverList, int pipeletId, long startPoint);

}

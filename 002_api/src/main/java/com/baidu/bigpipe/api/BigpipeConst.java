/*
 * Message length bounds and API role codes shared by publisher and subscriber checks.
 */
package com.baidu.bigpipe.api;

public class BigpipeConst {

    public final class BigpipeMsgLen {
        public final static int BIGPIPE_MIN_MSG_LEN = 1;
        /**
         * 1024 * 1024 * 2 = 2097152 bytes, the largest msgLen that send accepts.
         */
        public final static int BIGPIPE_MAX_MSG_LEN = 1024 * 1024 * 2;
    }

    public final class BigpipeApiRole {
        public final static int BIGPIPE_API_SYNC_PUBLISH = 1;
        public final static int BIGPIPE_API_SYNC_SUBSCRIBE = 4;
    }
}

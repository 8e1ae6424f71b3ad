package com.baidu.bigpipe.protocol;

/**
 * Provides the session id that is sent with published data.
 */
public interface SessionIdProvider {

    /**
     * 
     * @param refresh Whether refresh session id. Sometimes we want to
     *            change sid when publish fail.<br/>
     *            Currently if some attr of the publisher resource is out
     *            of date, we can refresh all attr.<br/>
     *            And it will take effect when next time we call
     *            {@link #getSessionId(boolean)} with false flag.
     * @return
     */
    String getSessionId(boolean refresh);
}

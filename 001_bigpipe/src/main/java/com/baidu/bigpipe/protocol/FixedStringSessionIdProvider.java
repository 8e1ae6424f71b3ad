package com.baidu.bigpipe.protocol;

/**
 * 
 * Fixed String session id provider.
 * <p>
 */
public class FixedStringSessionIdProvider implements SessionIdProvider, Cloneable {
    /**
     * Volatile, so a new id from the setter is seen by other threads on their next read.
     */
    private volatile String currentSessionId;

    public void setCurrentSessionId(String currentSessionId) {
        this.currentSessionId = currentSessionId;
    }

    public FixedStringSessionIdProvider() {
    }

    public FixedStringSessionIdProvider(String currentSessionId) {
        this.currentSessionId = currentSessionId;
    }

    /**
     * The refresh flag is ignored. The same id is returned until the setter changes it.
     */
    @Override
    public String getSessionId(boolean refresh) {
        return currentSessionId;
    }

}

package com.baidu.bigpipe.protocol;

/**
 * Logic id generator.
 * <p>
 * Generate unique id for the big pipe logic.
 * 
 */
public interface LogIdGen {

    /**
     * Returns a new id for each call.
     */
    long genId();
}

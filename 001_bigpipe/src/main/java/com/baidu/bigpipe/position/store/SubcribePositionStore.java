/*
 * Saves a subscribe position and reads it back as a boxed Long.
 */
package com.baidu.bigpipe.position.store;

public interface SubcribePositionStore {
    
    void store(long position);
    
    Long loadPosition();
}

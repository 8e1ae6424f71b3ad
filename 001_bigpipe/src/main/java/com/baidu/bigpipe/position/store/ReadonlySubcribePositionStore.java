/*
 * Position store that only reads. Loads pass through to the wrapped delegate and stores are
 * dropped.
 */
package com.baidu.bigpipe.position.store;

/**
 * Just read the position when init the client
 * 
 */
public class ReadonlySubcribePositionStore implements SubcribePositionStore {

    private SubcribePositionStore delegate;
    
    public SubcribePositionStore getDelegate() {
        return delegate;
    }

    public void setDelegate(SubcribePositionStore delegate) {
        this.delegate = delegate;
    }

    @Override
    public void store(long position) {
        // readonly, do nothing
        return;
    }

    @Override
    public Long loadPosition() {
        // Throws NullPointerException if setDelegate was never called.
        return delegate.loadPosition();
    }

}

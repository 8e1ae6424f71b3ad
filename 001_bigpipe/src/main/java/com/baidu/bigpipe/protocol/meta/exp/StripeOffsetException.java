package com.baidu.bigpipe.protocol.meta.exp;

/**
 * A position outside every stripe. beginPos is the earliest position that the pipelet holds.
 */
public class StripeOffsetException extends NameResolveException {
    private static final long serialVersionUID = 1L;

    private final long beginPos;

    public StripeOffsetException(String pipelet, long position, long beginPos) {
        super(pipelet, position, "no stripe holds it, the oldest begins at " + beginPos);
        this.beginPos = beginPos;
    }

    public long getBeginPos() {
        return beginPos;
    }
}

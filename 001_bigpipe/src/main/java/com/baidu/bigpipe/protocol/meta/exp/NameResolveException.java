package com.baidu.bigpipe.protocol.meta.exp;

/**
 * Checked. A pipelet and position that resolve to no stripe.
 */
public class NameResolveException extends Exception {
    private static final long serialVersionUID = 1L;

    public NameResolveException(String pipelet, long position, String message) {
        super("pipelet " + pipelet + ", position " + position + ": " + message);
    }
}

/*
 * Unchecked exception NameService throws when a requested pipelet or queue node is missing or
 * unreadable.
 */
package com.baidu.bigpipe.protocol.meta.exp;

public class InvalidParameter extends RuntimeException {
    private static final long serialVersionUID = -6283247724607093234L;

    public InvalidParameter(String msg) {
        super(msg);
    }

    public InvalidParameter(String msg, Exception e) {
        super(msg, e);
    }
}

/*
 * Unchecked exception NameService throws when stored metadata is inconsistent, such as an
 * unreadable broker group or no broker in the needed role.
 */
package com.baidu.bigpipe.protocol.meta.exp;

public class NameServiceUnkownException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NameServiceUnkownException(String message) {
        super(message);
    }

    public NameServiceUnkownException(String message, Exception e) {
        super(message, e);
    }
}

/*
 * Checked exception thrown by publish calls, with an optional message.
 */
package com.baidu.bigpipe.exp;

public class PushException extends Exception {

    private static final long serialVersionUID = 1L;

    public PushException() {
    }

    public PushException(String msg) {
        super(msg);
    }
}

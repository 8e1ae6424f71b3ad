/*
 * Thrown when a publisher, a subscriber or the shared native environment is used before init.
 */
package com.baidu.bigpipe.api.exception;

public class BigpipeNotInitException extends BigpipeException {
    private static final long serialVersionUID = 1L;

    public BigpipeNotInitException() {
        super("bigpipe not init exception");
    }

    public BigpipeNotInitException(String msg) {
        super (msg);
    }
}

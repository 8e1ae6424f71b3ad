/*
 * Base checked exception for all bigpipe API failures; the no-argument form uses a fixed default
 * message.
 */
package com.baidu.bigpipe.api.exception;

public class BigpipeException extends Exception {
    private static final long serialVersionUID = 1L;

    public BigpipeException() {
        super("bigpipe exception");
    }

    public BigpipeException(String msg) {
        super(msg);
    }
}

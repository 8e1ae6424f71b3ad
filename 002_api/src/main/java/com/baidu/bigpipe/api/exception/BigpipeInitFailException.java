/*
 * Checked bigpipe exception for failed initialisation; the no-argument constructor supplies a
 * fixed default message.
 */
package com.baidu.bigpipe.api.exception;

public class BigpipeInitFailException extends BigpipeException {
    private static final long serialVersionUID = 1L;
    public BigpipeInitFailException () {
        super ("bigpipe init failed exception");
    }

    public BigpipeInitFailException (String msg) {
        super (msg);
    }
}

/*
 * Thrown when init is called on a publisher or subscriber whose _is_init is already set.
 */
package com.baidu.bigpipe.api.exception;

public class BigpipeHasInitException extends BigpipeException {
    private static final long serialVersionUID = 1L;

    public BigpipeHasInitException() {
        super ("bigpipe has been inited exception");
    }
    public BigpipeHasInitException(String msg) {
        super(msg);
    }
}

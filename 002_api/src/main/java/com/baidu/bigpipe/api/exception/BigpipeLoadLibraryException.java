/*
 * Thrown by BigpipeInitEnv when System.loadLibrary fails, either wrapping the cause or carrying
 * the library name.
 */
package com.baidu.bigpipe.api.exception;

public class BigpipeLoadLibraryException extends BigpipeException {
    private static final long serialVersionUID = 1L;

    public BigpipeLoadLibraryException() {
        super("bigpipe load library exception");
    }

    public BigpipeLoadLibraryException(String msg) {
        super(msg);
    }
}

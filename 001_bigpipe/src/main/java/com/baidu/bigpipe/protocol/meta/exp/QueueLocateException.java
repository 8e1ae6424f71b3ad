package com.baidu.bigpipe.protocol.meta.exp;

/**
 * Checked. The address of a queue could not be found or read.
 */
public class QueueLocateException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueueLocateException(String queueName, String message, Throwable cause) {
        super("queue " + queueName + ": " + message, cause);
    }
}

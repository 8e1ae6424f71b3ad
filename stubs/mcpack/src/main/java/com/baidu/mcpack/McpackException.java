/*
 * Stand-in for the maker's mcpack library, which can't be had: the checked error of Mcpack.
 */
package com.baidu.mcpack;

public class McpackException extends Exception {

    private static final long serialVersionUID = 1L;

    public McpackException(Throwable cause) {
        super(cause);
    }
}

package com.baidu.bigpipe.spring;

/**
 * resolved place holder
 * 
 */
public interface PlaceholderResolved {
    /**
     * Takes raw annotation text and returns it with placeholders resolved.
     */
    String doResolved(String text);
}

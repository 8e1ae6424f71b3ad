package com.baidu.bigpipe.protocol.meta.concept;

import java.net.InetSocketAddress;

/**
 * The socket address that a lookup resolved to.
 */
public class InetAddress {
    private InetSocketAddress address;

    public InetSocketAddress getAddress() {
        return address;
    }

    public void setAddress(InetSocketAddress address) {
        this.address = address;
    }
}

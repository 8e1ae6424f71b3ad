package com.baidu.bigpipe.protocol.meta.concept;

import java.util.List;

/**
 * A pipelet, stored as a list of stripes that each hold a range of its messages.
 */
public final class Pipelet {
    private List<Stripe> stripes;

    public List<Stripe> getStripes() {
        return stripes;
    }

    public void setStripes(List<Stripe> stripes) {
        this.stripes = stripes;
    }
}

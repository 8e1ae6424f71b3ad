package com.baidu.bigpipe.protocol.meta.concept;

/**
 * The broker address of a stripe.
 */
public class TopicAddress extends InetAddress {
    private Stripe stripe;

    public Stripe getStripe() {
        return stripe;
    }

    public void setStripe(Stripe stripe) {
        this.stripe = stripe;
    }
}

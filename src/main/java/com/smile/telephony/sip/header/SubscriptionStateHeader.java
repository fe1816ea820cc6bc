/*
 * Subscription-State header; the class adds only its name to the base Header.
 */
package com.smile.telephony.sip.header;

/**
 * Subscription-State header, e.g. "active;expires=60".
 */
public class SubscriptionStateHeader extends Header {
    SubscriptionStateHeader() {
        super("Subscription-State");
    }
}

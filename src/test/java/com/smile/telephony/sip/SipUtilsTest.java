/*
 * Checks that SipUtils maps cause codes to SIP status codes and back, both for pairs held in its
 * tables and for values that have to be resolved some other way.
 */
package com.smile.telephony.sip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SipUtilsTest
{
    @Test
    public void mapsCausesAndStatusCodesWithClassFallbacks()
    {
        // Each known pair is checked in both directions, so 21 and 403, and 17 and 486, must be
        // inverse entries of the two tables.
        assertEquals(403, SipUtils.convertToStatusCode(21));
        assertEquals(21, SipUtils.convertToCauseCode(403));
        assertEquals(486, SipUtils.convertToStatusCode(17));
        assertEquals(17, SipUtils.convertToCauseCode(486));
        // causes and codes the tables lack
        assertEquals(480, SipUtils.convertToStatusCode(6));
        assertEquals(503, SipUtils.convertToStatusCode(44));
        assertEquals(500, SipUtils.convertToStatusCode(100));
        assertEquals(31, SipUtils.convertToCauseCode(499));
        assertEquals(16, SipUtils.convertToCauseCode(200));
    }
}

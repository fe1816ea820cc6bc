/*
 * Reads and writes a CSeq value as a number and a method separated by a space, e.g. 101 INVITE.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * CSeq header: sequence number and method.
 */
public class CSeqHeader extends Header {
    private int number;
    private String method;

    CSeqHeader() {
        super("CSeq");
    }

    void parse(String text) throws ParseException {
        StringTokenizer st = new StringTokenizer(text);
        try {
            // Tokens split on whitespace; a non-integer number or a missing method becomes a
            // ParseException at offset 0, and tokens after the method are ignored.
            number = Integer.parseInt(st.nextToken());
            method = st.nextToken();
        } catch (RuntimeException e) {
            throw new ParseException("Bad CSeq: " + text, 0);
        }
    }

    String body() {
        return number + " " + method;
    }

    public int getSequenceNumber() {
        return number;
    }

    public String getMethod() {
        return method;
    }
}

package com.smile.telephony.sip.address;

/**
 * A "tel:" URI (RFC 3966): the phone number and its parameters.
 */
public class TelURL extends URI {
    private String number;

    TelURL(String text) {
        super(text);
        // The number runs from the scheme colon to the first ';'. "tel:+1234;phone-context=x"
        // gives "+1234", and toString still returns the full text.
        number = text.substring(text.indexOf(':') + 1);
        int n = number.indexOf(';');
        if (n != -1)
            number = number.substring(0, n);
    }

    public String getPhoneNumber() {
        return number;
    }
}

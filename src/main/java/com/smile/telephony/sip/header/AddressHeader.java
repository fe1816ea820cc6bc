/*
 * Reads an address and its header parameters from the value and writes them back in that order.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;
import com.smile.telephony.sip.address.AddressFactory;

import java.text.ParseException;
import java.util.LinkedHashMap;

/**
 * A header whose value is an address with parameters (To, From, Contact, Route, ...).
 */
abstract class AddressHeader extends Header {
    static final AddressFactory addressFactory = new AddressFactory();
    Address address;

    AddressHeader(String name) {
        super(name);
        params = new LinkedHashMap();
    }

    void parse(String text) throws ParseException {
        // Parameters outside quotes and angle brackets go to the header: in "Bob"
        // <sip:b@h;lr>;tag=9, tag is the header's and lr the URI's; after a bare URI, all
        // parameters are the header's.
        address = addressFactory.createAddress(parseParams(text));
    }

    String body() {
        return address.toString();
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}

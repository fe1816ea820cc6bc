/*
 * Keeps the event type as the value with parameters apart: refer;id=93 gives event type refer and
 * parameter id=93.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.LinkedHashMap;

/**
 * Event header: the event type and its parameters.
 */
public class EventHeader extends Header {
    EventHeader() {
        super("Event");
        params = new LinkedHashMap();
    }

    void parse(String text) throws ParseException {
        value = parseParams(text);
    }

    public String getEventType() {
        return value;
    }
}

/*
 * Stores type/subtype as the value and the parameters in an ordered map; the getters cut type and
 * subtype around the first '/'.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Content-Type header: type/subtype and parameters.
 */
public class ContentTypeHeader extends Header {
    ContentTypeHeader() {
        super("Content-Type");
        params = new LinkedHashMap();
    }

    void parse(String text) throws ParseException {
        value = parseParams(text);
        // A '/' is required and may not come first, so both getters can rely on it:
        // application/sdp;charset=utf-8 gives application, sdp and charset.
        if (value.indexOf('/') <= 0)
            throw new ParseException("Bad media type: " + text, 0);
    }

    public String getContentType() {
        return value.substring(0, value.indexOf('/')).trim();
    }

    public String getContentSubType() {
        return value.substring(value.indexOf('/') + 1).trim();
    }

    public Iterator getParameterNames() {
        return params.keySet().iterator();
    }

    public String getParameter(String name) {
        return getParam(name);
    }
}

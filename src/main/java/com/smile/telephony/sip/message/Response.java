/*
 * Holds a response's status code and reason phrase on top of Message. One constructor reads a
 * received status line. The other, used by Request.createResponse, fills the reason from a
 * built-in table. getFirstLine writes both back.
 */
package com.smile.telephony.sip.message;

import java.text.ParseException;

/**
 * A SIP response.
 */
public class Response extends Message {
    private static final String REASONS = "|100 Trying|180 Ringing|181 Call Is Being Forwarded"
        + "|182 Queued|183 Session Progress|200 OK|202 Accepted|301 Moved Permanently"
        + "|302 Moved Temporarily|400 Bad Request|401 Unauthorized|402 Payment Required"
        + "|403 Forbidden|404 Not Found|405 Method Not Allowed|406 Not Acceptable"
        + "|407 Proxy Authentication Required|408 Request Timeout|410 Gone"
        + "|415 Unsupported Media Type|420 Bad Extension|480 Temporarily Unavailable"
        + "|481 Call/Transaction Does Not Exist|482 Loop Detected|483 Too Many Hops"
        + "|484 Address Incomplete|486 Busy Here|487 Request Terminated|488 Not Acceptable Here"
        + "|491 Request Pending|500 Server Internal Error|501 Not Implemented|502 Bad Gateway"
        + "|503 Service Unavailable|504 Server Time-out|600 Busy Everywhere|603 Decline"
        + "|604 Does Not Exist Anywhere|606 Not Acceptable|";
    private int statusCode;
    private String reasonPhrase;

    /**
     * Parses the status line "SIP/2.0 code reason"; the reason phrase is kept as sent.
     */
    public Response(String statusLine) throws ParseException {
        // A line with no second field throws ArrayIndexOutOfBoundsException, and a non-numeric
        // code throws NumberFormatException. Both are caught as RuntimeException and become a
        // ParseException.
        String[] f = statusLine.trim().split(" ", 3);
        try {
            statusCode = Integer.parseInt(f[1]);
        } catch (RuntimeException e) {
            throw new ParseException("Bad status line: " + statusLine, 0);
        }
        reasonPhrase = f.length > 2 ? f[2].trim() : "";
    }

    Response(int statusCode) {
        this.statusCode = statusCode;
        // Finds "|code " and skips its five characters, which assumes a three-digit code. For 486
        // the phrase runs from after "|486 " to the next '|', giving "Busy Here"; a code not in
        // the table gets an empty phrase.
        int n = REASONS.indexOf("|" + statusCode + ' ');
        reasonPhrase = n == -1 ? "" : REASONS.substring(n + 5, REASONS.indexOf('|', n + 1));
    }

    String getFirstLine() {
        return "SIP/2.0 " + statusCode + ' ' + reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}

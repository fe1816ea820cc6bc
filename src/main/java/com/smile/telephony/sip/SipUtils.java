package com.smile.telephony.sip;

/**
 * Maps between SIP status codes and Q.850 cause values (RFC 3398).
 */
public class SipUtils {
    /** SIP status, Q.850 cause (RFC 3398 section 8.2.6.1) */
    private static final int[] STATUS_CAUSE = {
        400, 41, 401, 21, 402, 21, 403, 21, 404, 1, 405, 63, 406, 79, 407, 21, 408, 102,
        410, 22, 413, 127, 414, 127, 415, 79, 416, 127, 420, 127, 421, 127, 423, 127,
        480, 18, 481, 41, 482, 25, 483, 25, 484, 28, 485, 1, 486, 17, 500, 41, 501, 79,
        502, 38, 503, 41, 504, 102, 505, 127, 513, 127, 600, 17, 603, 21, 604, 1
    };

    /** Q.850 cause, SIP status (RFC 3398 section 7.2.4.1) */
    private static final int[] CAUSE_STATUS = {
        1, 404, 2, 404, 3, 404, 17, 486, 18, 408, 19, 480, 20, 480, 21, 403, 22, 410,
        23, 410, 26, 404, 27, 502, 28, 484, 29, 501, 31, 480, 34, 503, 38, 503, 41, 503,
        42, 503, 47, 503, 55, 403, 57, 403, 58, 503, 65, 488, 69, 501, 70, 488, 79, 501,
        87, 403, 88, 503, 102, 504, 111, 500, 127, 500
    };

    /**
     * Tables hold flat key, value pairs, so the scan steps by two. The first match wins, and -1
     * means the key is absent.
     */
    private static int lookup(int[] table, int key) {
        for (int i = 0; i < table.length; i += 2)
            if (table[i] == key)
                return table[i + 1];
        return -1;
    }

    /**
     * Cause of a call ended by this status: 16 (normal clearing) below 300, 31 (normal,
     * unspecified) for a status the table lacks.
     */
    public static int convertToCauseCode(int status) {
        // A status below 300 did not reject the call, so the cause is normal clearing.
        if (status < 300)
            return 16;
        int cause = lookup(STATUS_CAUSE, status);
        return cause != -1 ? cause : 31;
    }

    /**
     * Status for rejecting a call with this cause. Causes the table lacks go by their class:
     * 480 for normal events, 503 for unavailable resources, 500 otherwise.
     */
    public static int convertToStatusCode(int cause) {
        int status = lookup(CAUSE_STATUS, cause);
        if (status != -1)
            return status;
        // Class ranges of an unlisted cause: for example, 25 gives 480, 44 gives 503 and 95 gives
        // 500.
        return cause < 32 ? 480 : cause < 48 ? 503 : 500;
    }
}

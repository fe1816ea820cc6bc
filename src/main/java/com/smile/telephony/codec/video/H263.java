package com.smile.telephony.codec.video;

/**
 * H.263: encoder h263 at its standard sizes (SQCIF, QCIF, CIF, 4CIF, 16CIF), h263p (H.263+) at
 * others; decoder h263.
 */
public class H263 extends Codec
{
    protected String getName(boolean encoder)
    {
        if (!encoder)
            return "h263";
        // Only the five standard sizes use h263; set the frame size before open_codec.
        String f = width+"x"+height;
        return f.equals("128x96") || f.equals("176x144") || f.equals("352x288") || f.equals("704x576")
            || f.equals("1408x1152") ? "h263" : "h263p";
    }
}

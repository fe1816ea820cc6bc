package com.smile.telephony.sip.header;

import java.util.LinkedList;

/**
 * Headers of one name, in message order.
 */
public class HeaderList extends LinkedList {
}

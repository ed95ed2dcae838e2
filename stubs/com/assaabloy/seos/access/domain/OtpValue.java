// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.domain;

import java.math.BigInteger;
import java.util.Locale;

/** A one-time password as the card computes it (HOTP, RFC 4226): 31 bits, shown as six digits. */
public class OtpValue {
    private final int value;

    public OtpValue(byte[] value) {
        this.value = new BigInteger(1, value).intValue() & 0x7FFFFFFF;
    }

    public String formatted() {
        return String.format(Locale.ROOT, "%06d", value % 1_000_000);
    }
}

// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.domain;

import java.math.BigInteger;

/** How many one-time passwords the ADF has given. */
public class OtpCounter {
    private final long counter;

    public OtpCounter(byte[] value) {
        this.counter = new BigInteger(1, value).longValue();
    }

    public long counter() {
        return counter;
    }
}

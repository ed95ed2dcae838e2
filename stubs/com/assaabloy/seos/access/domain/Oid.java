// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.domain;

import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.util.Arrays;

/** An object identifier (tag 06): the name of an ADF. Equal when the encoded identifiers are. */
public final class Oid extends SeosObject {
    public static final SeosTag TAG = new SeosTag(0x06);

    private final byte[] oid;

    public Oid(byte[] oid) {
        this.oid = oid.clone();
    }

    @Override
    public SeosTag seosTag() {
        return TAG;
    }

    @Override
    public byte[] seosData() {
        return oid.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Oid && Arrays.equals(((Oid) other).oid, oid);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(oid);
    }

    @Override
    public String toString() {
        return HexUtils.toHex(oid);
    }
}

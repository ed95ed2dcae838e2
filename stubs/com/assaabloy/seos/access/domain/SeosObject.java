// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.FluentOutputStream;

/** A data object of the Seos applet: a tag and its value, written as BER-TLV. */
public abstract class SeosObject {
    public abstract SeosTag seosTag();

    public abstract byte[] seosData();

    /** Tag, length (short form, or 81 / 82 and one or two bytes) and value. */
    public byte[] tlvEncode() {
        byte[] value = seosData();
        FluentOutputStream out = new FluentOutputStream().write(seosTag().encode());
        if (value.length > 0xFF) {
            out.write((byte) 0x82).writeLength(value.length, 2);
        } else if (value.length > 0x7F) {
            out.write((byte) 0x81).writeLength(value.length, 1);
        } else {
            out.writeLength(value.length, 1);
        }
        return out.write(value).toByteArray();
    }
}

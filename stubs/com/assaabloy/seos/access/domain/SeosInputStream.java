// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.domain;

import java.io.IOException;
import java.util.Arrays;

/** Reads BER-TLV data objects one after the other; an OID comes back as an {@link Oid}. */
public class SeosInputStream {
    private final byte[] data;
    private int position;

    public SeosInputStream(byte[] data) {
        this.data = data;
    }

    /** The next object, or null at the end of the data. */
    public SeosObject readObject() throws IOException {
        if (position == data.length) {
            return null;
        }
        int tag = next();
        if ((tag & 0x1F) == 0x1F) {
            int part;
            do {
                part = next();
                tag = tag << 8 | part;
            } while ((part & 0x80) != 0);
        }
        int length = next();
        if (length == 0x81) {
            length = next();
        } else if (length == 0x82) {
            length = next() << 8 | next();
        } else if (length > 0x7F) {
            throw new IOException("Unsupported length form " + Integer.toHexString(length));
        }
        if (length > data.length - position) {
            throw new IOException("Object longer than its data");
        }
        byte[] value = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return tag == Oid.TAG.tag() ? new Oid(value) : new DataObject(new SeosTag(tag), value);
    }

    private int next() throws IOException {
        if (position == data.length) {
            throw new IOException("Data object cut short");
        }
        return data[position++] & 0xFF;
    }
}

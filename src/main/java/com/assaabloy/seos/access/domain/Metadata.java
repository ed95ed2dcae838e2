package com.assaabloy.seos.access.domain;

/** What the card lists of an ADF beside its OID (tag E0). */
public class Metadata extends DataObject {
    public static final SeosTag TAG = new SeosTag(0xE0);

    public Metadata(byte[] value) {
        super(TAG, value);
    }
}

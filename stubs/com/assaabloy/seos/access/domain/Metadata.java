// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.domain;

/** What the card lists of an ADF beside its OID (tag E0). */
public class Metadata extends DataObject {
    public static final SeosTag TAG = new SeosTag(0xE0);

    public Metadata(byte[] value) {
        super(TAG, value);
    }
}

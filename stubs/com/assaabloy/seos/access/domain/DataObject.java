// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.domain;

/** Any data object, its value kept as it is. */
public class DataObject extends SeosObject {
    private final SeosTag tag;
    private final byte[] value;

    public DataObject(SeosTag tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
    }

    @Override
    public SeosTag seosTag() {
        return tag;
    }

    @Override
    public byte[] seosData() {
        return value.clone();
    }
}

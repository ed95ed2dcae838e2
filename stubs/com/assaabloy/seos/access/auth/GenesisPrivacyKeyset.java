// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.auth;

/** The keyset that a card holds before it is personalised. */
public class GenesisPrivacyKeyset extends PrivacyKeyset {
    private static final byte GENESIS = (byte) 0x80;

    @Override
    public byte keyReference() {
        return GENESIS;
    }
}

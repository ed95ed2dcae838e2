package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.domain.KeyNumber;

/** A session without privacy, on the given key. */
public class DisabledPrivacyKeyset extends PrivacyKeyset {
    private final KeyNumber keyNumber;

    public DisabledPrivacyKeyset(KeyNumber keyNumber) {
        this.keyNumber = keyNumber;
    }

    @Override
    public byte keyReference() {
        return (byte) keyNumber.ordinal();
    }
}

package com.assaabloy.seos.access.domain;

/** The number of a key in a keyset. */
public enum KeyNumber {
    KEY_0
}

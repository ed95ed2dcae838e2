// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.domain;

/** The number of a key in a keyset. */
public enum KeyNumber {
    KEY_0
}

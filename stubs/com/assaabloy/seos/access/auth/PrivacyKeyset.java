// Stand-in for the maker's Seos access library (com.assaabloy.seos.access), which can't be had: only the members this project calls.
package com.assaabloy.seos.access.auth;

/** The keys that protect a session; the reference goes to the card in the selection's P2. */
public abstract class PrivacyKeyset {
    public abstract byte keyReference();
}

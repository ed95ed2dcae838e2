package com.assaabloy.mobilekeys.api.secureelement;

/** Hears that the stored contents of the secure element changed. */
public interface SecureElementListener {
    void onSecureElementChange();
}

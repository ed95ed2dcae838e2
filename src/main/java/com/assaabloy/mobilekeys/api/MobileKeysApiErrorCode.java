package com.assaabloy.mobilekeys.api;

/** Why an SDK call failed, as an app sees it. */
public enum MobileKeysApiErrorCode {
    INTERNAL_ERROR
}

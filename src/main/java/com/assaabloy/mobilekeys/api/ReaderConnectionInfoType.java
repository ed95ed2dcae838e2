package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/** What a reader reported during a connection. */
public enum ReaderConnectionInfoType {
    INFO_NO_INFO(null),
    FILE_NOT_FOUND(StatusWord.FILE_NOT_FOUND),
    WRONG_LENGTH(StatusWord.WRONG_LENGTH),
    UNKNOWN_ERROR(StatusWord.UNKNOWN);

    private final StatusWord statusWord;

    ReaderConnectionInfoType(StatusWord statusWord) {
        this.statusWord = statusWord;
    }

    /** The type for a status word the secure element answered; INFO_NO_INFO for one it has no type for. */
    public static ReaderConnectionInfoType fromStatusWord(StatusWord statusWord) {
        for (ReaderConnectionInfoType type : values()) {
            if (statusWord.equals(type.statusWord)) {
                return type;
            }
        }
        return INFO_NO_INFO;
    }
}

/*
 * Exception that carries a StatusWord alongside the MobileKeysException message and cause; every
 * constructor both stores the word in statusWord and forwards it to the superclass.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.seos.access.apdu.StatusWord

/**
 * [MobileKeysException] with returned [StatusWord].
 */
class StatusWordException : MobileKeysException {
    val statusWord: StatusWord

    constructor(message: String, statusWord: StatusWord) : this(message, null, statusWord)

    /**
     * With no wrapped MobileKeysException the error code is fixed to INTERNAL_ERROR; the
     * two-argument constructor delegates here with a null cause.
     */
    constructor(message: String, throwable: Throwable?, statusWord: StatusWord) : super(
        message,
        MobileKeysApiErrorCode.INTERNAL_ERROR,
        throwable,
        statusWord
    ) {
        this.statusWord = statusWord
    }

    /**
     * Takes the error code from the wrapped exception and keeps it as the cause.
     */
    constructor(message: String, e: MobileKeysException, statusWord: StatusWord) : super(
        message,
        e.errorCode,
        e,
        statusWord
    ) {
        this.statusWord = statusWord
    }
}

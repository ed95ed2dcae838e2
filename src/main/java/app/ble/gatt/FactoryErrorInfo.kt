/*
 * Builds an error report under the FACTORY template with two fields: an HTTP status, and a status
 * value that is the InternalErrorCode's name, or 0 when only the HTTP status is given. Both field
 * keys are computed once, when the companion is first initialised.
 */
package app.ble.gatt

import app.ble.gatt.ErrorKeys.Category.FACTORY
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class FactoryErrorInfo : ErrorInfo {

    constructor(httpStatus: Int, status: InternalErrorCode) : super(
        FACTORY, httpStatusKey to httpStatus, statusKey to status.name
    )

    constructor(httpStatus: Int) : super(
        FACTORY,
        httpStatusKey to httpStatus,
        statusKey to 0
    )

    companion object {

        private var httpStatusKey = StringCipher.decodePair(
            "",
            (KeyOffset.value() xor 0xf50129f2.toInt()).toChar(),
            (KeyPrimer.value() xor 0xeaac608).toChar()
        )
        private var statusKey = StringCipher.decodePair(
            "",
            (KeySalt.value() xor 0x55f0d5aa).toChar(),
            (KeySalt.value() xor 0x55f0d5aa).toChar()
        )

        // Property initialisers run before this block, so the keys set here replace the first ones
        // and are the keys that every report uses.
        init {
            httpStatusKey = StringCipher.decodePair(
                "",
                (KeyMask.value() xor 0x9cbc943e.toInt()).toChar(),
                (KeyOffset.value() xor 0xf5012994.toInt()).toChar()
            )
            statusKey = StringCipher.decodePair(
                "",
                (KeyMask.value() xor 0x9cbc9443.toInt()).toChar(),
                (KeyPrimer.value() xor 0xeaac60e).toChar()
            )
        }
    }
}

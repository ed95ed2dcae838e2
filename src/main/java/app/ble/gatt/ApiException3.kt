package app.ble.gatt

import app.ble.gatt.ErrorKeys.Category.Factory
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class ApiException3 : ErrorInfo {

    constructor(httpStatus: Int, status: InternalErrorCode) : super(
        Factory, keyA to httpStatus, keyB to status.name
    )

    constructor(httpStatus: Int) : super(
        Factory,
        keyA to httpStatus,
        keyB to 0
    )

    companion object {

        private var keyA = StringCipher.decodePair(
            "",
            (KeyOffset.value() xor 0xf50129f2.toInt()).toChar(),
            (KeyPrimer.value() xor 0xeaac608).toChar()
        )
        private var keyB = StringCipher.decodePair(
            "",
            (KeySalt.value() xor 0x55f0d5aa).toChar(),
            (KeySalt.value() xor 0x55f0d5aa).toChar()
        )

        init {
            keyA = StringCipher.decodePair(
                "",
                (KeyMask.value() xor 0x9cbc943e.toInt()).toChar(),
                (KeyOffset.value() xor 0xf5012994.toInt()).toChar()
            )
            keyB = StringCipher.decodePair(
                "",
                (KeyMask.value() xor 0x9cbc9443.toInt()).toChar(),
                (KeyPrimer.value() xor 0xeaac60e).toChar()
            )
        }
    }
}

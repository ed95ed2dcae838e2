/*
 * Builds error info carrying three extras: an HTTP status, a status name and pollCount. Their keys
 * are companion fields filled from StringDecoder; Kotlin runs the property initializers and then
 * the init block in textual order, so the constructors see the init block's values. indexMap is
 * not overridden, so statusCodes is the base's empty map.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class ErrorIndexed : BaseIndexedState {
    /**
     * Both constructors pass the ErrorKeys.Index.INDEX template.
     */
    constructor(
        httpStatus: Int,
        status: InternalErrorCode,
        pollCount: Int
    ) :
            super(
                ErrorKeys.Index.INDEX,
                httpStatusKey to httpStatus,
                statusNameKey to status.name,
                pollCountKey to pollCount
            )

    /**
     * With no InternalErrorCode, the status-name entry holds the Int 0 instead of a name.
     */
    constructor(
        httpStatus: Int,
        pollCount: Int
    ) :
            super(
                ErrorKeys.Index.INDEX,
                httpStatusKey to httpStatus,
                statusNameKey to 0,
                pollCountKey to pollCount
            )

    companion object {
        // Declared var so that the init block below can reassign it.
        private var httpStatusKey =
            StringDecoder.decodeTwoKeys(
                "",
                (LengthGuidesA.seed() xor 0x9cbc94f9.toInt()).toChar(),
                (KeySeedC.seed() xor 0xf501299b.toInt()).toChar()
            )
        private var statusNameKey =
            StringDecoder.decodeTwoKeys(
                "",
                (KeySeedB.seed() xor 0xeaac6be).toChar(),
                (KeySeedB.seed() xor 0xeaac60f).toChar()
            )
        private var pollCountKey =
            StringDecoder.decodeTwoKeys(
                "",
                (KeySeedC.seed() xor 0xf50129e7.toInt()).toChar(),
                (KeySeedC.seed() xor 0xf5012990.toInt()).toChar()
            )

        // The keys are decoded a second time; these values replace the ones above.
        init {
            // Companion initialization finishes before any constructor reads these keys.
            httpStatusKey =
                StringDecoder.decodeTwoKeys(
                    "",
                    (LengthGuidesA.seed() xor 0x9cbc94ca.toInt()).toChar(),
                    (KeySeedB.seed() xor 0xeaac60e).toChar()
                )
            statusNameKey =
                StringDecoder.decodeTwoKeys(
                    "",
                    (KeySeedC.seed() xor 0xf501296c.toInt()).toChar(),
                    (LengthGuidesA.seed() xor 0x9cbc946f.toInt()).toChar()
                )
            // This key alone is decoded from three key chars, through decodeThreeKeys.
            pollCountKey =
                StringDecoder.decodeThreeKeys(
                    "",
                    (LengthGuidesA.seed() xor 0x9cbc94ac.toInt()).toChar(),
                    (EncodeThrowableEdge.seed() xor 0x55f0d582).toChar(),
                    (KeySeedC.seed() xor 0xf5012995.toInt()).toChar()
                )
        }
    }
}

/*
 * Builds an indexed error state for a failed authentication key exchange. It holds a label derived
 * from the attempt count plus two entries: the HTTP status, and either the error code's name or 0
 * when no code is given.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode

class AkeErrorInfo : BaseIndexedState {

    constructor(
        httpStatus: Int,
        akeCount: Int,
        status: InternalErrorCode
    ) : super(
        labelForCount(akeCount),
        httpStatusKey to httpStatus,
        statusKey to status.name
    )

    /**
     * Used when no InternalErrorCode is known; the status entry then holds the integer 0 rather
     * than a name.
     */
    constructor(httpStatus: Int, akeCount: Int) : super(
        labelForCount(akeCount),
        httpStatusKey to httpStatus,
        statusKey to 0
    )

    companion object {
        // Counts 0, 1 and 2 each get a label made of a fixed prefix followed by the count, for
        // example prefix plus "2". A count of 3 gets ErrorKeys.Label.EMPTY, and a negative count
        // still gets a numbered label.
        private val MAX_AKE_COUNT = 2

        private val httpStatusKey: String = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
            "",
            (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d533).toChar(),
            (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc944e.toInt()).toChar(),
            (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012993.toInt()).toChar()
        )
        private val statusKey: String = u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
            "",
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac65b).toChar(),
            (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac608).toChar()
        )

        // Counts above MAX_AKE_COUNT map to the empty label.
        private fun labelForCount(count: Int): ErrorKeys.Label =
            if (count > MAX_AKE_COUNT) ErrorKeys.Label.EMPTY
            else ErrorKeys.Label.of(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                    "",
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129c1.toInt()).toChar(),
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94aa.toInt()).toChar(),
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60d).toChar()
                ) + count
            )
    }
}

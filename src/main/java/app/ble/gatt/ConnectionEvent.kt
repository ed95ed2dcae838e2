package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

/** Posted on the SDK event bus as an opening of a reader goes: opened, closed with its result, or failed. */
class ConnectionEvent private constructor(
    val type: Type,
    val reader: Reader?,
    val openingType: OpeningType?,
    val result: OpeningResult?,
    val status: OpeningStatus?
) {
    enum class Type { OPENED, CLOSED, FAILED }

    companion object {
        @JvmStatic
        fun opened(reader: Reader?, openingType: OpeningType) = ConnectionEvent(Type.OPENED, reader, openingType, null, null)

        @JvmStatic
        fun closed(reader: Reader?, result: OpeningResult) =
            ConnectionEvent(Type.CLOSED, reader, result.openingType, result, result.status)

        @JvmStatic
        fun failed(reader: Reader?, openingType: OpeningType?, status: OpeningStatus) =
            ConnectionEvent(Type.FAILED, reader, openingType, null, status)
    }
}

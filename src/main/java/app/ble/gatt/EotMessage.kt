package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.OpeningStatus

/** The reader's end of transaction: a status byte (0 for success) and the data it sends with it. */
class EotMessage(private val data: ByteArray) {
    fun status(): OpeningStatus = if (data.isEmpty() || data[0].toInt() == 0) OpeningStatus.SUCCESS else OpeningStatus.READER_FAILURE

    fun bytes(): ByteArray = if (data.isEmpty()) data else data.copyOfRange(1, data.size)
}

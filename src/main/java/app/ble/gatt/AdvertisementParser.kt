/*
 * Walks the advertisement's length-type-value structures one at a time and keeps a name, the first
 * full 128-bit service UUID, a TX power and the manufacturer payload whose little-endian company
 * ID matches. It returns these in a DeviceInfo. Fields that never appear stay null, and the
 * profile bytes stay empty.
 */
package app.ble.gatt

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * Reads a reader's advertisement (the AD structures of its scan record): its local name, its first
 * 128-bit service UUID, its TX power and, from the manufacturer data of company [vendorData], its
 * [ReaderProfile].
 */
class AdvertisementParser @JvmOverloads constructor(private val vendorData: Int = 0) {

    fun parse(bytes: ByteArray): Advertisement {
        var name: String? = null
        var service: UUID? = null
        var txPower: Int? = null
        var profile = ByteArray(0)
        var at = 0
        while (at < bytes.size) {
            val length = bytes[at].toInt() and 0xff
            // A structure fills bytes at..at+length, so it must end before the array does. For
            // example, [02, 0A, F4] passes (2 < 3) and yields a TX power of -12, while a zero
            // length or a truncated tail stops the walk.
            if (length == 0 || at + length >= bytes.size) break
            val type = bytes[at + 1].toInt() and 0xff
            val value = bytes.copyOfRange(at + 2, at + 1 + length)
            when (type) {
                SHORT_NAME, COMPLETE_NAME -> name = String(value)
                SOME_UUIDS_128, ALL_UUIDS_128 -> if (service == null && value.size >= 16) service = uuid(value)
                TX_POWER -> txPower = value.firstOrNull()?.toInt()
                MANUFACTURER -> if (value.size >= 2 && company(value) == vendorData) profile = value.copyOfRange(2, value.size)
            }
            at += length + 1
        }
        return DeviceInfo(service, ReaderProfile(profile), name, txPower)
    }

    private fun company(value: ByteArray): Int = (value[0].toInt() and 0xff) or ((value[1].toInt() and 0xff) shl 8)

    private fun uuid(value: ByteArray): UUID {
        val buffer = ByteBuffer.wrap(value, 0, 16).order(ByteOrder.LITTLE_ENDIAN)
        val low = buffer.long
        return UUID(buffer.long, low)
    }

    private companion object {
        const val SOME_UUIDS_128 = 0x06
        const val ALL_UUIDS_128 = 0x07
        const val SHORT_NAME = 0x08
        const val COMPLETE_NAME = 0x09
        const val TX_POWER = 0x0A
        const val MANUFACTURER = 0xFF
    }
}

/*
 * Extensions convert between byte arrays and hex strings via HexUtils, and render a UUID as 16 raw
 * bytes.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.common.tools.HexUtils
import java.nio.ByteBuffer
import java.util.UUID

fun ByteArray.toHex(): String = HexUtils.toHex(this)

fun String.toBytes(): ByteArray = HexUtils.toBytes(this)

val UUID.bytes: ByteArray
    get() {
        val bytes = ByteArray(16)
        // ByteBuffer is big-endian by default, so the high 64 bits fill bytes 0-7.
        ByteBuffer.wrap(bytes)
            .putLong(this.mostSignificantBits)
            .putLong(this.leastSignificantBits)
        return bytes
    }

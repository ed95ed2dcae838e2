/*
 * Returns an address string for a possibly null Device, falling back to a decoded default when the
 * receiver or its address is null.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.Device

fun Device?.address(): String {
    // The fallback passes an empty string and three characters, each derived by XOR from a
    // provider value, to the decoder.
    return this?.address() ?: StringDecoder.stringDecrypt(
        "",
        (KeyProviderC.key() xor 0xf5012997.toInt()).toChar(),
        (KeyProviderD.altKey() xor 0xeaac6c9).toChar(),
        (CharCodeOne.code() xor 0x9cbc946a.toInt()).toChar()
    )
}

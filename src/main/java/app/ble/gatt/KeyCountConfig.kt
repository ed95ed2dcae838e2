/*
 * Error info for the KEY_COUNT template that passes the given key count paired with keyName.
 */
package app.ble.gatt

class KeyCountConfig(keyCount: Int): ErrorInfo(ConfigEventTemplates.KEY_COUNT, keyName to keyCount) {
    companion object {
        val keyName: String  = StringDecoder.decrypt("", (CharSourceD.seed().toInt() xor 0x55f0d59e).toChar(), (KeyProviderD.seed().toInt() xor 0xeaac603).toChar())
    }
}

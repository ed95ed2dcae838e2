/*
 * Error info for the SINGLE_ENTRY template whose statusCodes always map keyName to 1.
 */
package app.ble.gatt

class SingleEntryConfig: ErrorInfo(ConfigEventTemplates.SINGLE_ENTRY) {

    /**
     * The getter builds a new map on every read.
     */
    override val statusCodes: Map<String, Number>
        get() = mapOf(keyName to 1)

    companion object {
        val keyName: String  = StringDecoder.decrypt("", (KeyProviderD.seed().toInt() xor 0xeaac6d9).toChar(), (CharCodeOne.seed().toInt() xor 0x9cbc946d.toInt()).toChar())
    }
}

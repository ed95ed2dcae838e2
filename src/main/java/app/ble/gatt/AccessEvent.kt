/*
 * Represents an access event as a BaseIndexedState filed under ErrorKeys.ErrorKey.ACCESS, built
 * from a name, a value and a timestamp. The constructor turns these three inputs into key/value
 * pairs for the base class, and toString renders the same inputs as one line. Every key, prefix
 * and separator string comes from StringDecoder at runtime, fed characters computed by XORing
 * CharCodeA, CharCodeC, CharCodeD or CharKeySource values with fixed constants.
 */
package app.ble.gatt

import org.jetbrains.annotations.NotNull

/**
 * Pairs reach BaseIndexedState in a fixed order through the vararg spread: first a decoded key
 * with a decoded text placed before eventName, then a key with eventValue as given, then a key
 * with eventTime kept as a Long.
 */
class AccessEvent(
    @NotNull
    private val eventName: String, @NotNull
    private val eventValue: String, private val eventTime: Long
) : BaseIndexedState(ErrorKeys.ErrorKey.ACCESS, *arrayOf(Pair(StringDecoder.decryptWithKey("", (CharCodeD.codeSeed().toInt() xor 0x55f0d55a.toInt()).toChar(), (CharKeySource.sourceKey().toInt() xor 0xeaac691.toInt()).toChar(), (CharCodeC.codeMask().toInt() xor 0x9cbc946e.toInt()).toChar()), StringDecoder.decryptStringIntern("", (CharCodeA.charCode().toInt() xor 0xf5012943.toInt()).toChar(), (CharCodeA.charCode().toInt() xor 0xf5012990.toInt()).toChar()) + eventName), Pair(StringDecoder.decryptWithKey("", (CharCodeC.codeMask().toInt() xor 0x9cbc9462.toInt()).toChar(), (CharCodeD.codeSeed().toInt() xor 0x55f0d5f6.toInt()).toChar(), (CharCodeA.charCode().toInt() xor 0xf5012996.toInt()).toChar()), eventValue), Pair(StringDecoder.decryptStringIntern("", (CharCodeC.codeMask().toInt() xor 0x9cbc94d8.toInt()).toChar(), (CharCodeD.codeSeed().toInt() xor 0x55f0d5a4.toInt()).toChar()), eventTime))) {
    companion object {
        /**
         * Because of JvmField, each tag is a plain static field for Java callers rather than a
         * getter.
         */
        @JvmField
        @NotNull
        val TAG_PREFIX =
            StringDecoder.decryptStringIntern("", (CharCodeA.charCode().toInt() xor 0xf501297a.toInt()).toChar(), (CharKeySource.sourceKey().toInt() xor 0xeaac608.toInt()).toChar())

        @JvmField
        @NotNull
        val TAG_VALUE =
            StringDecoder.decryptStringIntern("", (CharCodeD.codeSeed().toInt() xor 0x55f0d56f.toInt()).toChar(), (CharCodeD.codeSeed().toInt() xor 0x55f0d5a1.toInt()).toChar())

        @JvmField
        @NotNull
        val TAG_SUFFIX =
            StringDecoder.decryptStringIntern("", (CharCodeC.codeMask().toInt() xor 0x9cbc944a.toInt()).toChar(), (CharCodeC.codeMask().toInt() xor 0x9cbc946d.toInt()).toChar())
    }

    /**
     * Built from eventName, eventValue and eventTime joined by three decoded separators; it does
     * not read the companion tags.
     */
    override fun toString(): String {
        return (StringDecoder.decryptStringIntern("", (CharCodeD.codeSeed().toInt() xor 0x55f0d51c.toInt()).toChar(), (CharCodeC.codeMask().toInt() xor 0x9cbc9468.toInt()).toChar()) + eventName + StringDecoder.decryptWithKey("", (CharCodeC.codeMask().toInt() xor 0x9cbc94aa.toInt()).toChar(), (CharKeySource.sourceKey().toInt() xor 0xeaac640.toInt()).toChar(), (CharCodeC.codeMask().toInt() xor 0x9cbc9468.toInt()).toChar()) + eventValue + StringDecoder.decryptWithKey("", (CharKeySource.sourceKey().toInt() xor 0xeaac64c.toInt()).toChar(), (CharCodeA.charCode().toInt() xor 0xf50129ab.toInt()).toChar(), (CharKeySource.sourceKey().toInt() xor 0xeaac60b.toInt()).toChar()) + eventTime)
    }
}

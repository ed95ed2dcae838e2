/*
 * Each function here passes its arguments unchanged to StringDecoder.
 */
package app.ble.gatt

// Kotlin names of StringDecoder's two operations: two key chars decode, three decodeIndexed.

fun decryptStringIntern(input: String, key1: Char, key2: Char): String = StringDecoder.decode(input, key1, key2)

fun decryptWithKey(input: String, key1: Char, key2: Char, key3: Char): String =
    StringDecoder.decodeIndexed(input, key1, key2, key3)

/**
 * Its two methods match decryptStringIntern and decryptWithKey above, one for one.
 */
object u3c0u3c0u3c0u3c0u3c0u3c7u3c7 {
    fun й04390439йй04390439(input: String, key1: Char, key2: Char): String = StringDecoder.decode(input, key1, key2)

    fun й0439й0439й04390439(input: String, key1: Char, key2: Char, key3: Char): String =
        StringDecoder.decodeIndexed(input, key1, key2, key3)
}

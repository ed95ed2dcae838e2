/*
 * Builds SLF4J loggers, named either by the receiver's class or by its simple name plus the
 * instance's identity hash as eight hex digits.
 */
package app.ble.gatt

import org.slf4j.Logger
import org.slf4j.LoggerFactory

inline fun <reified T> T.defaultLogger() : Logger {
    return LoggerFactory.getLogger(T::class.java)!!
}

@JvmName(name = "taggedLogger")
inline fun <reified T> T.logger() : Logger {
    return LoggerFactory.getLogger("${T::class.java.simpleName}-${this.identityHex()}")
}
@JvmName(name = "identityHex")
fun <T> T.identityHex(): String {
    return System.identityHashCode(this).toPaddedHex()
}
@JvmName(name = "toPaddedHex")
fun Int.toPaddedHex() : String {
    // The mask keeps negative hashes unsigned, so -1 becomes ffffffff rather than a sign-extended
    // value.
    return java.lang.Long.toHexString(this.toLong() and 0xFFFFFFFF).padStart(8, '0')
}

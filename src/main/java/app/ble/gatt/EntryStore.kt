/*
 * Timer callback that, when the peripherals map is non-empty, gets a Long from a static method
 * resolved by reflection and passes it to removeExpired. The class and method names are decoded at
 * runtime by StringDecoder.
 */
package app.ble.gatt

import java.lang.reflect.InvocationTargetException

class EntryStore<T> (
    val peripherals: Map<String, T>,
    val removeExpired: ((Long) -> Unit)
) : TimerCallback<Void?> {

    override fun accept(v: Void?) {
        if (peripherals.isNotEmpty()) {
            removeExpired.invoke(readReflectedLong())
        }
    }

    // Resolves a static no-argument method by reflection and returns its Long result.
    private fun readReflectedLong(): Long {
        val className = StringDecoder.decryptStringIntern(
            "",
            (TertiaryKeyMask.value() xor 0x9cbc94b3.toInt()).toChar(),
            (QuaternaryKeyMask.value() xor 0xeaac608).toChar()
        )

        val clazz: Class<*> = Class.forName(className)

        val methodName = StringDecoder.decryptStringIntern(
            "",
            (TertiaryKeyMask.value() xor 0x9cbc9429.toInt()).toChar(),
            (PrimaryKeyMask.value() xor 0xf5012990.toInt()).toChar()
        )

        val method = clazz.getMethod(methodName)

        return try {
            // The result must be a non-null Long, or the cast throws.
            method.invoke(null) as Long
        } catch (e: InvocationTargetException) {
            // Rethrows the invoked method's own exception instead of the reflection wrapper.
            throw e.cause!!
        }
    }
}

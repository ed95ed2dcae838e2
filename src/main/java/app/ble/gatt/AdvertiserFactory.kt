/*
 * Builds the advertiser for the running device. From Lollipop on, it returns a BleAdvertiser that
 * shares the given queue, settings and state. Below that level it never returns and always throws.
 */
package app.ble.gatt

import android.content.Context
import android.os.Build
import java.lang.reflect.Field
import java.util.NoSuchElementException

class AdvertiserFactory {
    companion object {
        @JvmStatic
        fun create(
            context: Context,
            queue: RunnableQueue,
            settings: ConnectionSettings,
            state: AdvertiserState,
        ): Advertiser = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ->
                BleAdvertiser(context, queue, settings, state)
            else -> {
                // Look up the name of the running API level to report it
                val fields: Array<Field> = Build.VERSION_CODES::class.java.fields
                // Searches the public VERSION_CODES constants for one equal to the running SDK
                // level, so that the IllegalStateException can carry that constant's name; if no
                // constant matches, a NoSuchElementException is thrown instead.
                for (f in fields) {
                    val v = f.getInt(null)
                    if (v == Build.VERSION.SDK_INT) {
                        val name = f.name
                        throw IllegalStateException(
                            StringDecoder.decodeWithTwoKeys(
                                "",
                                (TertiarySeed.value() xor 0x9cbc94df.toInt()).toChar(),
                                (PrimarySeed.value() xor 0xf5012997.toInt()).toChar()
                            ) + name
                        )
                    }
                }
                throw NoSuchElementException(
                    StringDecoder.decodeWithTwoKeys(
                        "",
                        (SecondarySeed.value() xor 0x55f0d5a0).toChar(),
                        (TertiarySeed.value() xor 0x9cbc946b.toInt()).toChar()
                    )
                )
            }
        }
    }
}

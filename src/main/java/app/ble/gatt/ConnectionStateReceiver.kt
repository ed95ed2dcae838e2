/*
 * Android broadcast receiver that listens for one intent action and forwards an integer state
 * extra to a listener: 1 calls onPrimaryState, 3 calls onSecondaryState, and other values are
 * ignored. register and unregister toggle a flag, so calling either twice in a row does nothing.
 */
package app.ble.gatt

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

internal class ConnectionStateReceiver(
    private val context: Context,
    private val listener: Listener
) : BroadcastReceiver() {

    /**
     * True only after registerReceiver succeeded and until unregisterReceiver succeeds, which
     * stops double registration and unregistering a receiver that was never added.
     */
    private var registered = false

    interface Listener {
        fun onPrimaryState()
        fun onSecondaryState()
    }

    private fun createFilter() = IntentFilter().apply {
        addAction(
            StringDecoder.decodeWithTwoKeys(
                "",
                (CharCodeA.keyA() xor 0xeaac62d).toChar(),
                (CharKeySource.keySource() xor 0xf5012997.toInt()).toChar()
            )
        )
    }

    /**
     * Only intents whose action equals this decoded string are handled, and the context argument
     * is not used.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        if (intent.action == StringDecoder.decodeWithTwoKeys(
                "",
                (ConstantsC.keyC() xor 0x9cbc94c6.toInt()).toChar(),
                (ConstantsC.keyC() xor 0x9cbc9465.toInt()).toChar()
            )
        ) {
            // A missing extra defaults to 1, so it is handled as the primary state.
            when (intent.getIntExtra(
                StringDecoder.decodeWithTwoKeys(
                    "",
                    (ConstantsC.keyC() xor 0x9cbc94a8.toInt()).toChar(),
                    (ConstantsC.keyC() xor 0x9cbc946b.toInt()).toChar()
                ),
                1
            )) {
                1 -> this.listener.onPrimaryState()
                3 -> this.listener.onSecondaryState()
            }
        }
    }

    fun register() {
        if (!registered) {
            // If registration throws IllegalArgumentException, the flag stays false, so a later
            // call retries.
            try {
                context.registerReceiver(this, createFilter())
                registered = true
            } catch (ignored: IllegalArgumentException) {
                // Registration failure is ignored
            }
        }
    }

    fun unregister() {
        if (registered) {
            // On failure the flag stays true, so a later unregister tries again.
            try {
                context.unregisterReceiver(this)
                registered = false
            } catch (ignored: IllegalArgumentException) {
                // Unregistration failure is ignored
            }
        }
    }
}

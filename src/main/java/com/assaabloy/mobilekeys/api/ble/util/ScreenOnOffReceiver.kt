/*
 * Wraps a broadcast receiver for the screen-off and screen-on broadcasts and passes each one to
 * the listener's matching method; other actions are ignored.
 */
package com.assaabloy.mobilekeys.api.ble.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/** Tells [listener] when the screen goes off and on, while registered. */
class ScreenOnOffReceiver(private val listener: ScreenOnOffListener, private val context: Context) : BroadcastReceiver() {
    interface ScreenOnOffListener {
        fun onScreenOff()

        fun onScreenOn()
    }

    fun register() {
        // Both actions go in one filter, so one registration on the constructor's context hears
        // both.
        context.registerReceiver(this, IntentFilter(Intent.ACTION_SCREEN_OFF).apply { addAction(Intent.ACTION_SCREEN_ON) })
    }

    fun unRegister() {
        // Android throws IllegalArgumentException when the receiver is not registered, so call
        // this only after register.
        context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_OFF -> listener.onScreenOff()
            Intent.ACTION_SCREEN_ON -> listener.onScreenOn()
        }
    }
}

/*
 * Picks a connector class by the device's API level and passes the same six arguments to whichever
 * one it builds.
 */
package app.ble.gatt

import android.content.Context
import android.os.Build
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/** Builds the GATT client connector that fits the running SDK level. */
object GattConnectorFactory {
    fun connect(
        context: Context,
        dispatcher: RunnableQueue,
        services: Map<Int, UuidPair>,
        listener: SessionStateListener,
        timers: BleTimers,
        priorityTiming: BleTimers.PriorityTiming
    ): BaseGattConnector = when {
        // The levels are checked from the newest down and the first match wins: API 26 or above
        // gets GattConnectorO, 23 to 25 GattConnectorM, 21 and 22 BaseConnector, and anything
        // lower GattConnector.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
            GattConnectorO(context, dispatcher, services, listener, timers, priorityTiming)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ->
            GattConnectorM(context, dispatcher, services, listener, timers, priorityTiming)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ->
            BaseConnector(context, dispatcher, services, listener, timers, priorityTiming)
        else -> GattConnector(context, dispatcher, services, listener, timers, priorityTiming)
    }
}

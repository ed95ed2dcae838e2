package app.ble.gatt

import android.content.Context
import com.assaabloy.mobilekeys.api.EventReceiver

open class ListenerEventReceiver<ListenerType>
/**
 * A helper class for registering to receive events through the specified [callback].
 *
 * @param context A context used to gain access to application context.
 * @param clazz The type of event to register a receiver for.
 * @param callback The class used to target the received event.
 */(context: Context, private val clazz: Class<*>, private val callback: EventReceivedCallback<ListenerType>) :
    EventReceiver {
    private val eventManager: EventManager = EventManager.getInstance(context.applicationContext)
    private var listener: ListenerType? = null
    override fun onEvent(event: Any) {
        listener?.let { callback.eventReceived(it, event) }
    }

    /**
     * Registers the [EventReceiver] on the event target specified in the constructor.
     *
     * @param newListener The new listener to send events to.
     */
    open fun registerReceiver(newListener: ListenerType) {
        listener = newListener
        eventManager.addEventReceiver(this, clazz)
    }

    /**
     * Stops this event receiver from listening to events.
     */
    open fun unregisterReceiver() {
        listener = null
        eventManager.removeEventReceiver(this, clazz)
    }

    /**
     * Generate the callback for when an event is received.
     *
     * @param <ListenerType> The listener to receive the event through the registered EventReceiver.
     */
    fun interface EventReceivedCallback<ListenerType> {
        /**
         * Called for when the specified event is received.
         *
         * @param listener The target to receive the event.
         * @param event The event to target.
         */
        fun eventReceived(listener: ListenerType, event: Any)
    }
}

package app.ble.gatt

/** A reader session for the analytics sink: open() starts timing it, dispatch() reports it once, reset() drops it. */
class StateEvent(private val events: ConnectionEvents) {
    private var opened = false

    fun open() {
        opened = true
        events.onDetail(ErrorKeys.defaultName)
    }

    fun dispatch() {
        if (opened) events.onError(ErrorInfo(ErrorKeys.defaultName))
        reset()
    }

    fun reset() {
        opened = false
    }
}

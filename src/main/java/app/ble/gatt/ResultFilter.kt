package app.ble.gatt

/** Filters the given events before they are reported. */
fun interface ResultFilter {

    fun filter(events: Iterable<ErrorKeys>): Iterable<ErrorKeys>

}

package app.ble.gatt

/** Filters the given error keys before they are reported. */
fun interface ResultFilter {

    fun filter(error: Iterable<ErrorKeys>): Iterable<ErrorKeys>

}

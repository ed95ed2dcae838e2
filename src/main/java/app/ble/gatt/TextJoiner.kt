package app.ble.gatt

/**
 * Joins the elements of an iterable into a single string, using the given separator between them.
 */
object TextJoiner {
    @JvmOverloads
    fun <T> joinWith(sequence: CharSequence, iterable: Iterable<T>, function: ((T) -> String)? = { it.toString() }): String {
        return iterable.joinToString(sequence, transform = function)
    }

    @JvmOverloads
    fun <T> join(sequence: CharSequence, iterable: Iterable<T>): String {
        return joinWith(sequence, iterable)
    }
}

package app.ble.gatt

/**
 * Joins the elements of an iterable into a single string, using the given separator between them.
 */
object TextJoiner {
    @JvmOverloads
    fun <T> joinWith(separator: CharSequence, iterable: Iterable<T>, transform: ((T) -> String)? = { it.toString() }): String {
        return iterable.joinToString(separator, transform = transform)
    }

    fun <T> join(separator: CharSequence, iterable: Iterable<T>): String {
        return joinWith(separator, iterable)
    }
}

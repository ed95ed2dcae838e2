/*
 * Filters events by passing each through transform in iteration order and keeping only the
 * non-null results.
 */
package app.ble.gatt

interface EventFilter : ResultFilter {
    override fun filter(events: Iterable<ErrorKeys>): List<ErrorKeys> {
        val filtered = ArrayList<ErrorKeys>()
        for (event in events) {
            val next = transform(event)
            if (next != null) filtered.add(next)
        }
        return filtered
    }

    /**
     * Returning null drops the event from the filtered list.
     */
    fun transform(event: ErrorKeys): ErrorKeys?
}

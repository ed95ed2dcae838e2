package app.ble.gatt

interface EventFilter : ResultFilter {
    override fun filter(payloads: Iterable<ErrorKeys>): List<ErrorKeys> {
        val filtered = ArrayList<ErrorKeys>()
        for (layout in payloads) {
            val next = transform(layout)
            if (next != null) filtered.add(next)
        }
        return filtered
    }

    fun transform(result: ErrorKeys): ErrorKeys?
}

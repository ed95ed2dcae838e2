package app.ble.gatt

/** A task's end that no one waits to hear of. */
class EmptyOutcome(override val isSuccess: Boolean) : TaskResult {
    override fun report() {}
}

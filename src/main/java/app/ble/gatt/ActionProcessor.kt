package app.ble.gatt

/** A task that runs once and says how it ended. */
interface ActionProcessor {
    fun execute(): TaskResult
}

package app.ble.gatt

/** How a task ended, to be handed on to whoever started it. */
interface TaskResult {
    val isSuccess: Boolean

    /** Tells whoever started the task how it ended. */
    fun report()
}

package app.ble.gatt

/** Tells whoever started a task how it ended, on the executor it is handed to. */
class ResultNotifier(private val result: TaskResult) : Runnable {
    override fun run() = result.report()
}

package app.ble.gatt

/**
 * Обёртка функции в Runnable.
 */
class FunctionRunnable(private val function: () -> Unit) : Runnable {
    override fun run() {
        function.invoke()
    }
}

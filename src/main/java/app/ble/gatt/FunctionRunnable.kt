package app.ble.gatt

/**
 * Wraps a function as a Runnable.
 */
class FunctionRunnable(private val function: () -> Unit) : Runnable {
    override fun run() {
        function.invoke()
    }
}

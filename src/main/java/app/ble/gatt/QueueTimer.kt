package app.ble.gatt

/**
 * A timer on a [RunnableQueue]: once scheduled, it hands its value to the callback after [interval]
 * ms, and again every [interval] ms unless [oneShot], until it is cancelled.
 */
class QueueTimer<T> @JvmOverloads constructor(
    private val queue: RunnableQueue,
    private val callback: TimerCallback<T>,
    val interval: Long,
    private val oneShot: Boolean = false
) {
    private var pending: Runnable? = null

    @Synchronized
    fun schedule(value: T) {
        cancel()
        val tick = object : Runnable {
            override fun run() {
                synchronized(this@QueueTimer) {
                    if (pending !== this) return
                    if (oneShot) pending = null else queue.postDelayed(this, interval)
                }
                callback.accept(value)
            }
        }
        pending = tick
        queue.postDelayed(tick, interval)
    }

    @Synchronized
    fun isRunning(): Boolean = pending != null

    @Synchronized
    fun cancel() {
        pending?.let { queue.cancel(it) }
        pending = null
    }
}

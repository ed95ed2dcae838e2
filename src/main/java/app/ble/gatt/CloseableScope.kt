package app.ble.gatt

import java.io.Closeable

/**
 * Utility for scoping resources that need to be closed deterministically.
 * Resources are closed in reverse registration order; the first failure is rethrown.
 */
class CloseableScope : Closeable {
    private val closeables = mutableListOf<Closeable>()

    fun <T : Closeable> register(closeable: T): T {
        closeables += closeable
        return closeable
    }

    override fun close() {
        closeables.listIterator(closeables.size).run {
            var failure: Throwable? = null
            while (hasPrevious()) {
                try {
                    previous().close()
                } catch (t: Throwable) {
                    failure = failure ?: t
                }
            }
            failure?.let { throw it }
        }
    }
}

/*
 * Gives milliseconds from the monotonic nanosecond timer, so only differences between readings are
 * meaningful.
 */
package app.ble.gatt

object SystemClock {
    fun currentMillis(): Long = System.nanoTime() / 1_000_000
}

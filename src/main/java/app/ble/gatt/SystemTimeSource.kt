/*
 * Supplies SystemClock's monotonic millisecond reading wherever a Clock is expected.
 */
package app.ble.gatt

class SystemTimeSource : Clock {
    override fun now(): Long = SystemClock.currentMillis()
}

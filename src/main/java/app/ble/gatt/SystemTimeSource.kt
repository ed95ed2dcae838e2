package app.ble.gatt

class SystemTimeSource : Clock {
    override fun nowMillis(): Long = SystemClock.currentMillis()
}

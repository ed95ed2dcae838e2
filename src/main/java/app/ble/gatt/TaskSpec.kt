package app.ble.gatt

/** A timer's key and the delay (ms) it was set for. */
class TaskSpec<T>(val key: T, val delay: Long)

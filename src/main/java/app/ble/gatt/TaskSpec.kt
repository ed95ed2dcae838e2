package app.ble.gatt

/** A timer's key and the delay (ms) it was set for. */
class TaskSpec<T>(val levels: T, val delay: Long)

/*
 * Supplies the current time as a Long; Throttle reads it for every timing decision.
 */
package app.ble.gatt

interface Clock {
    fun now(): Long
}

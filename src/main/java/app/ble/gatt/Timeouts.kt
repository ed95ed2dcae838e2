/*
 * Holds a 20-second timeout in milliseconds, visible only here.
 */
package app.ble.gatt

private const val timeoutMillis: Long = 20_000

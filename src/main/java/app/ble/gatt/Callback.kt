/*
 * Single-method callback interface that callers invoke to signal completion.
 */
package app.ble.gatt

interface Callback {
    fun onComplete()
}

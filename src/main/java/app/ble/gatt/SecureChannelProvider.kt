/*
 * Supplies a SecureChannel on request through its single method.
 */
package app.ble.gatt

interface SecureChannelProvider {
    fun secureChannel(): SecureChannel
}

/*
 * Open AkeKeys implementation that holds a byte array and its descriptor.
 */
package app.ble.gatt

open class Payload(
    override val bytes: ByteArray,
    override val descriptor: AkeKeys.Descriptor
) : AkeKeys

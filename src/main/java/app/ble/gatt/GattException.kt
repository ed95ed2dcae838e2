package app.ble.gatt

/** A GATT session step failed; [fatal] marks a failure that ends the session. */
class GattException @JvmOverloads constructor(message: String?, val fatal: Boolean = false) : RuntimeException(message)

/** A system service that the connector does not know how to look up. */
class UnsupportedServiceException(message: String) : RuntimeException(message)

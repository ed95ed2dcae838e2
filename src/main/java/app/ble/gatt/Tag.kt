package app.ble.gatt

/**
 * Source-only marker annotation carrying a string value.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class Tag(val value: String)

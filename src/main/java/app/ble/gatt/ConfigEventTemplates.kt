package app.ble.gatt

/** Templates of the configuration events and of the sequence-number event. */
object ConfigEventTemplates {
    @JvmField val DEFAULT = ErrorKeys.Template(ErrorKeys.Key.CONFIG_DEFAULT)
    @JvmField val FALLBACK = ErrorKeys.Template(ErrorKeys.Key.CONFIG_FALLBACK)
    @JvmField val KEY_COUNT = ErrorKeys.Template(ErrorKeys.Key.KEY_COUNT)
    @JvmField val SINGLE_ENTRY = ErrorKeys.Template(ErrorKeys.Key.SINGLE_ENTRY)
    @JvmField val SEQUENCE_NUMBER = ErrorKeys.Template(ErrorKeys.Key.SEQUENCE_NUMBER)
}

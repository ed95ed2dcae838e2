package app.ble.gatt

/** Templates of the configuration events. */
object ConstantsHolder {
    @JvmField val DEFAULT = ErrorKeys.Template(ErrorKeys.Key.CONFIG_DEFAULT)
    @JvmField val FALLBACK = ErrorKeys.Template(ErrorKeys.Key.CONFIG_FALLBACK)
    @JvmField val KEY_COUNT = ErrorKeys.Template(ErrorKeys.Key.KEY_COUNT)
    @JvmField val SINGLE_ENTRY = ErrorKeys.Template(ErrorKeys.Key.SINGLE_ENTRY)

    object ConstantValues {
        @JvmField val errorKey = ErrorKeys.Template(ErrorKeys.Key.SEQUENCE_NUMBER)
    }
}

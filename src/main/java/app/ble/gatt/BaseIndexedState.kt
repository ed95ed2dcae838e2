package app.ble.gatt

/** An [ErrorInfo] whose status codes come from [indexMap]. */
open class BaseIndexedState(field: ErrorKeys.Template, vararg extras: Pair<String, Any?>) : ErrorInfo(field, *extras) {
    open fun indexMap(): Map<String, Number> = emptyMap()

    override val statusCodes: Map<String, Number>
        get() = indexMap()
}

/*
 * Base error record that stores a template and a field map built from the given pairs, where a
 * later duplicate key wins, and that reports no status codes.
 */
package app.ble.gatt

open class ErrorInfo(override val template: ErrorKeys.Template, vararg values: Pair<String, Any?>) :
  ErrorKeys {
  override val fields: Map<String, Any?> = values.toMap()
  override val statusCodes: Map<String, Number>
    get() = emptyMap()
}

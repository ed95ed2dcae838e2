/*
 * Callbacks through which a connection reports its start, errors, failures and messages.
 */
package app.ble.gatt

interface ConnectionEvents {
    fun onStart()
    fun onDetail(detail: ErrorKeys.Detail)
    fun onFailure(name: String, errorCode: Int)

    fun onError(error: ErrorKeys)

    fun onMessage(message: String)

}

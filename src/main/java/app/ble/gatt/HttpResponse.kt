package app.ble.gatt

/** An HTTP response: its status code and body. */
class HttpResponse(val statusCode: Int, private val body: String?) {
    val isSuccessful: Boolean
        get() = statusCode in 200..299

    fun body(): String? = body

    companion object {
        /** Whether a diagnostic line for this status leads with the status (failures do). */
        @JvmStatic
        fun isStatusFirst(code: Int): Boolean = code !in 200..299
    }
}

package app.ble.gatt

/** An entry of a [SharedPrefQueue]: a payload with its id and title. */
class QueueItem(val title: String?, val id: String, val payload: String?) {
    /** Turns a stored payload back into the payload; it is kept as its own text. */
    object Codec {
        @JvmStatic
        fun decode(text: String?): String? = text
    }
}

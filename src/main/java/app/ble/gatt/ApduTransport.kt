package app.ble.gatt

/** The HTTP client the SDK talks to its servers through. */
interface ApduTransport {
    /** The HTTP method; its name is sent as it is. */
    enum class HttpMethod { GET, POST }

    @Throws(EndpointCommunicationException::class)
    fun execute(url: String, contentType: String, body: String?, method: HttpMethod): ApduResponse

    @Throws(EndpointCommunicationException::class)
    fun execute(url: String, method: HttpMethod): ApduResponse

    @Throws(EndpointCommunicationException::class)
    fun execute(url: String, body: String?, method: HttpMethod): ApduResponse

    /** The request as a block to run later, e.g. on a background task. */
    fun deferExecute(url: String, method: HttpMethod): () -> ApduResponse
}

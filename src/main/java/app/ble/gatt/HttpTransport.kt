package app.ble.gatt

/** The HTTP client the SDK talks to its servers through. */
interface HttpTransport {
    /** The HTTP method; its name is sent as it is. */
    enum class HttpMethod { GET, POST }

    @Throws(EndpointCommunicationException::class)
    fun execute(url: String, contentType: String, body: String?, method: HttpMethod): HttpResponse

    @Throws(EndpointCommunicationException::class)
    fun execute(url: String, method: HttpMethod): HttpResponse

    @Throws(EndpointCommunicationException::class)
    fun execute(url: String, body: String?, method: HttpMethod): HttpResponse

    /** The request as a block to run later, e.g. on a background task. */
    fun deferExecute(url: String, method: HttpMethod): () -> HttpResponse
}

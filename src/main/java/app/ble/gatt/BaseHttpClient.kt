/*
 * Sends HTTP requests through one OkHttp client whose timeouts, redirect following, connection
 * retry and in-memory cookie jar are fixed at construction. The client is optionally restricted to
 * modern TLS and pinned to each given environment's host and public key. Each execute overload
 * narrows to the four-argument form, which builds the call, runs it synchronously and turns the
 * reply into an HttpResponse. Any failure on that path, including a 503 reply, leaves as an
 * EndpointCommunicationException, while other status codes are returned for the caller to judge.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.tsm.Environment
import okhttp3.Call
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.bouncycastle.util.encoders.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.IOException
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

open class BaseHttpClient @JvmOverloads constructor(
        pinning: List<Environment>? = null,
        connectTimeout: Int = DEFAULT_CONNECT_TIMEOUT,
        readTimeout: Int = DEFAULT_READ_TIMEOUT,
        writeTimeout: Int = DEFAULT_WRITE_TIMEOUT,
        enablePlainText: Boolean = false
) : HttpTransport {

    private val log: Logger = LoggerFactory.getLogger(BaseHttpClient::class.java)!!

    /**
     * Belongs to this instance, so cookies set by one response are sent only on later calls of the
     * same client.
     */
    private val cookieJar = MemoryCookieJar()
    private val client: OkHttpClient

    companion object {
        /**
         * The defaults are in milliseconds: 6 s to connect, 15 s to read, 5 s to write.
         */
        const val DEFAULT_CONNECT_TIMEOUT = 6000
        const val DEFAULT_READ_TIMEOUT = 15000
        const val DEFAULT_WRITE_TIMEOUT = 5000
        @JvmField
        val DEFAULT_VALUE: String = StringDecoder.decryptStringIntern("",
                (PrimaryKeyMask.mask() xor 0x55f0d5d4).toChar(),
                (SecondaryKeyMask.mask() xor 0xf5012997.toInt()).toChar())
        private val CHARSET = Charset.forName(StringDecoder.decryptWithKey("",
                (SecondaryKeyMask.mask() xor 0xf5012931.toInt()).toChar(),
                (SecondaryKeyMask.mask() xor 0xf5012908.toInt()).toChar(),
                (TertiaryKeyMask.mask() xor 0x9cbc946e.toInt()).toChar()))
        private val MEDIA_TYPE = MediaType.parse(StringDecoder.decryptWithKey("",
                (SecondaryKeyMask.mask() xor 0xf50129dd.toInt()).toChar(),
                (SecondaryKeyMask.mask() xor 0xf5012911.toInt()).toChar(),
                (PrimaryKeyMask.mask() xor 0x55f0d5a5).toChar()))
    }

    init {
        val connectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .build()

        // retryOnConnectionFailure lets OkHttp repeat a request after a connection failure, so a
        // request body may be sent again.
        val clientBuilder = OkHttpClient.Builder()
                .connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout.toLong(), TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cookieJar(cookieJar)

        // Apply ConnectionSpec ONLY if NOT using plain text
        if (!enablePlainText) {
            // With only a MODERN_TLS spec the client has no cleartext spec, so http URLs are
            // refused; with enablePlainText the builder keeps OkHttp's default specs.
            clientBuilder.connectionSpecs(listOf(connectionSpec))
        }

        // Apply CertificatePinner if provided
        if (pinning != null) {
            val pinnerBuilder = CertificatePinner.Builder()
            for (env in pinning) {
                // Each environment adds one pin for its host; several environments for the same
                // host add several pins, and any one of them satisfies OkHttp's check.
                pinnerBuilder.add(env.host(), env.publicKey())
            }
            clientBuilder.certificatePinner(pinnerBuilder.build())
        }

        client = clientBuilder.build()
    }

    private fun buildCall(
            method: HttpTransport.HttpMethod,
            url: URL,
            contentType: String,
            body: String?
    ): Call {
        // Both fixed headers receive the same contentType value.
        val reqBuilder = Request.Builder()
                .url(url)
                .addHeader(StringDecoder.decryptWithKey("",
                        (TertiaryKeyMask.mask() xor 0x9cbc94cd.toInt()).toChar(),
                        (SecondaryKeyMask.mask() xor 0xf501296f.toInt()).toChar(),
                        (SecondaryKeyMask.mask() xor 0xf5012997.toInt()).toChar()), contentType)
                .addHeader(StringDecoder.decryptWithKey("",
                        (QuaternaryKeyMask.mask() xor 0xeaac6df).toChar(),
                        (SecondaryKeyMask.mask() xor 0xf50129d4.toInt()).toChar(),
                        (QuaternaryKeyMask.mask() xor 0xeaac60b).toChar()), contentType)

        // GET requests and null bodies carry no body. A non-empty body whose content type equals
        // one fixed value gets the MEDIA_TYPE constant, and any other, including an empty body,
        // gets MediaType.parse(contentType).
        val requestBody = if (method != HttpTransport.HttpMethod.GET && body != null) {
            val mediaType = if (body.isNotEmpty() && contentType == StringDecoder.decryptWithKey("",
                            (TertiaryKeyMask.mask() xor 0x9cbc94ab.toInt()).toChar(),
                            (PrimaryKeyMask.mask() xor 0x55f0d59c).toChar(),
                            (PrimaryKeyMask.mask() xor 0x55f0d5a0).toChar())) {
                MEDIA_TYPE
            } else {
                MediaType.parse(contentType)
            }
            RequestBody.create(mediaType, body)
        } else null

        reqBuilder.method(method.name, requestBody)

        // Credentials in the URL's user-info part (user:password) become a header whose value is a
        // fixed prefix followed by the Base64 of that user-info in CHARSET.
        url.userInfo?.let {
            val authHeader = StringDecoder.decryptWithKey("",
                    (QuaternaryKeyMask.mask() xor 0xeaac63e).toChar(),
                    (TertiaryKeyMask.mask() xor 0x9cbc94d4.toInt()).toChar(),
                    (QuaternaryKeyMask.mask() xor 0xeaac60a).toChar()) +
                    String(Base64.encode(it.toByteArray(CHARSET)), CHARSET)
            reqBuilder.addHeader(StringDecoder.decryptWithKey("",
                    (TertiaryKeyMask.mask() xor 0x9cbc949c.toInt()).toChar(),
                    (QuaternaryKeyMask.mask() xor 0xeaac654).toChar(),
                    (SecondaryKeyMask.mask() xor 0xf5012994.toInt()).toChar()), authHeader)
        }

        return client.newCall(reqBuilder.build())
    }

    @Throws(IOException::class, EndpointCommunicationException::class)
    private fun parseResponse(resp: Response, url: URL): HttpResponse {
        val code = resp.code()
        // string() reads the whole body and closes it; a response without a body gives null.
        val body = resp.body()?.string()

        // Diagnostic arguments only; nothing is logged here.
        if (HttpResponse.isStatusFirst(code)) {
            arrayOf<Any?>(code, url.toString(), body)
        } else {
            arrayOf<Any?>(url, code, body)
        }

        // Only 503 is turned into an exception here; for example, a 404 or 500 comes back as an
        // HttpResponse with its code and body.
        if(code == 503)
            throw EndpointCommunicationException(StringDecoder.decryptWithKey("",
                    (SecondaryKeyMask.mask() xor 0xf5012935.toInt()).toChar(),
                    (QuaternaryKeyMask.mask() xor 0xeaac631).toChar(),
                    (SecondaryKeyMask.mask() xor 0xf5012991.toInt()).toChar()))

        return HttpResponse(code, body)
    }

    @Throws(EndpointCommunicationException::class)
    override fun execute(url: String, contentType: String, body: String?, method: HttpTransport.HttpMethod): HttpResponse {
        // Diagnostic arguments only; nothing is logged here.
        arrayOf<Any?>(method.name, url, body)
        return try {
            val parsedUrl = URL(url)
            val resp = buildCall(method, parsedUrl, contentType, body).execute()
            parseResponse(resp, parsedUrl)
        } catch (e: Exception) {
            // Wraps every failure alike, whether the 503 exception above, a malformed URL or an
            // I/O error, keeping its message and cause.
            throw EndpointCommunicationException(e.message, e)
        }
    }

    @Throws(EndpointCommunicationException::class)
    override fun execute(url: String, method: HttpTransport.HttpMethod): HttpResponse {
        // Uses a fixed content type and no body.
        return execute(url, StringDecoder.decryptStringIntern("",
                (SecondaryKeyMask.mask() xor 0xf501294c.toInt()).toChar(),
                (PrimaryKeyMask.mask() xor 0x55f0d5a1).toChar()), null, method)
    }

    @Throws(EndpointCommunicationException::class)
    override fun execute(url: String, body: String?, method: HttpTransport.HttpMethod): HttpResponse {
        // Same as the four-argument form with a fixed content type; the body may be null.
        return execute(url, StringDecoder.decryptWithKey("",
                (QuaternaryKeyMask.mask() xor 0xeaac6cc).toChar(),
                (SecondaryKeyMask.mask() xor 0xf50129f5.toInt()).toChar(),
                (TertiaryKeyMask.mask() xor 0x9cbc946e.toInt()).toChar()), body, method)
    }

    @Throws(EndpointCommunicationException::class)
    override fun deferExecute(url: String, method: HttpTransport.HttpMethod): (() -> HttpResponse) {
        // Nothing is sent until the returned function is invoked, and each invocation performs a
        // new request.
        return { execute(url, method) }
    }
}

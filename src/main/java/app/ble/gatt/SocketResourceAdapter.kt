/*
 * Carries APDU traffic for a Seos resource over a plain TCP socket: open connects to the URI's
 * host and port, read turns one received chunk into an ApduCommand, write sends an ApduResult's
 * bytes, and close shuts the socket. All four methods share one socket and one receive buffer, so
 * open has to succeed before read or write can do anything useful. The socket's streams and its
 * close step are reached through reflection, with class and method names built at runtime.
 * IOExceptions are rewrapped as SeosResourceException with a runtime-built message.
 */
package app.ble.gatt

import android.net.Uri
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.InvocationTargetException
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * A Seos resource over a TCP socket connected to the address in the URI.
 *
 * The socket is created here; its read timeout comes from the network parameters.
 */
class SocketResourceAdapter(
    private val parameters: NetworkParameters,
    private val uri: Uri,
    bufferSize: Int = 0x100000
) : SeosResource {

    /**
     * Receive buffer reused by every read, so one read call yields at most bufferSize bytes
     * (default 0x100000, that is 1,048,576).
     */
    private val buf = ByteArray(bufferSize)
    /**
     * Set at construction, before connecting, so every blocking read on this socket gives up with
     * SocketTimeoutException after packetTimeout milliseconds.
     */
    private val socket = Socket().apply {
        soTimeout = parameters.packetTimeout()
    }

    override fun open() {
        try {
            // A URI without a host makes the !! throw NullPointerException, which is not an
            // IOException and so leaves open unwrapped.
            socket.connect(
                java.net.InetSocketAddress(uri.host!!, uri.port),
                parameters.connectionTimeout()
            )
        } catch (t: Exception) {
            // SocketTimeoutException extends IOException, so the first test already covers both;
            // any other exception is rethrown unchanged below.
            if (t is IOException || t is SocketTimeoutException) {
                throw SeosResourceException(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                        "",
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d572).toChar(),
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d558).toChar(),
                        (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac60e).toChar()
                    ),
                    t
                )
            }
            throw t
        }
    }

    override fun read(): ApduCommand? {
        // Stays null when the stream reports end of stream, so a null return means the peer closed
        // the connection.
        var cmd: ApduCommand? = null
        try {
            // The class and the no-argument method are both resolved by names built at runtime;
            // the method is then invoked on the socket and its result cast to InputStream.
            val inputStreamMethod = Class.forName(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                    "",
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501296d.toInt()).toChar(),
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf50129da.toInt()).toChar(),
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012997.toInt()).toChar()
                )
            ).getMethod(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                    "",
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac614).toChar(),
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc946c.toInt()).toChar()
                )
            )
            // InvocationTargetException wraps whatever the invoked method threw; rethrowing its
            // cause lets the outer catch see the original IOException and wrap it.
            try {
                val inputStream: InputStream =
                    inputStreamMethod.invoke(socket) as InputStream
                // Returns as soon as any bytes arrive, so len is the size of this chunk and not of
                // a whole command.
                val len = inputStream.read(buf)
                if (len != -1) {
                    // Only the bytes actually received are copied and parsed; for example, len 12
                    // parses buf[0] through buf[11].
                    cmd = ApduCommand.parse(buf.copyOfRange(0, len))
                }
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
        } catch (t: Exception) {
            if (t is IOException || t is SocketTimeoutException) {
                throw SeosResourceException(
                    u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                        "",
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d54e).toChar(),
                        (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a7).toChar()
                    ),
                    t
                )
            }
            throw t
        }
        return cmd
    }

    /**
     * Unlike read, only IOException is caught here, so reflection failures such as a missing class
     * or method reach the caller unwrapped.
     */
    override fun write(result: ApduResult) {
        try {
            val outputStreamMethod = Class.forName(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                    "",
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac636).toChar(),
                    (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a6).toChar()
                )
            ).getMethod(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                    "",
                    (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d57a).toChar(),
                    (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d55b).toChar(),
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9468.toInt()).toChar()
                )
            )
            try {
                val outputStream: OutputStream =
                    outputStreamMethod.invoke(socket) as OutputStream
                // The whole encoded result goes out in a single write call on the socket's output
                // stream.
                outputStream.write(result.toBytes())
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
        } catch (ex: IOException) {
            throw SeosResourceException(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                    "",
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac631).toChar(),
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012991.toInt()).toChar()
                ),
                ex
            )
        }
    }

    /**
     * Uses the same reflective lookup as write; an IOException from the invoked close is unwrapped
     * from InvocationTargetException and then rewrapped as SeosResourceException.
     */
    override fun close() {
        try {
            val closeMethod = Class.forName(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                    "",
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9473.toInt()).toChar(),
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9469.toInt()).toChar()
                )
            ).getMethod(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                    "",
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6d8).toChar(),
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012991.toInt()).toChar()
                )
            )
            try {
                closeMethod.invoke(socket)
            } catch (e: InvocationTargetException) {
                throw e.cause!!
            }
        } catch (ex: IOException) {
            throw SeosResourceException(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                    "",
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94ff.toInt()).toChar(),
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf501299e.toInt()).toChar(),
                    (u3cbu3cbu3cbu3c0u3cbu3cbu3cb.ѵѵ0475ѵ0475ѵ0475() xor 0xf5012996.toInt()).toChar()
                ),
                ex
            )
        }
    }
}

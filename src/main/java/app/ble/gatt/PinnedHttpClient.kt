/*
 * Sets up BaseHttpClient with the environments it may reach: only the one it is given, or every
 * entry of DefaultEnvironments.ENVIRONMENTS, and in that case optionally with connect, read and
 * write timeouts.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.tsm.Environment

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * HTTP configuration pinned to a single environment or to the default environments.
 */
internal class PinnedHttpClient : BaseHttpClient {

    private val logger: Logger = LoggerFactory.getLogger(PinnedHttpClient::class.java)

    /**
     * Pins the client to the given environment alone, as a one-element list.
     */
    constructor(pinning: Environment) : super(listOf(pinning)) {
        arrayOf<Any?>(pinning.displayName(), pinning.url(), pinning.publicKey())
    }

    constructor() : super(DefaultEnvironments.ENVIRONMENTS)

    /**
     * The three timeouts go to the base in this order, with false as its last argument.
     */
    constructor(
        connectTimeout: Int,
        readTimeout: Int,
        writeTimeout: Int
    ) : super(DefaultEnvironments.ENVIRONMENTS, connectTimeout, readTimeout, writeTimeout, false)

    companion object {
        // JvmField makes TAG a plain static field for Java callers; it is computed once, when the
        // class loads.
        @JvmField
        val TAG = StringDecoder.decodeWithThreeKeys(
            "",
            (CharCodeD.keyD() xor 0x55f0d5f5).toChar(),
            (CharCodeD.keyD() xor 0x55f0d5a6).toChar(),
            (ConstantsC.keyC() xor 0x9cbc946a.toInt()).toChar()
        )
    }
}

/*
 * Connects raw APDU bytes from a BLE GATT channel to a Mobile Keys reader session. `open` gets a
 * session from `MobileKeys`, and `transmit` parses each command and routes it. A SELECT AID for a
 * supported AID first selects the Seos applet in the session, an unsupported AID gets
 * FILE_NOT_FOUND, and any other command goes straight to the session. `open` must come before
 * `transmit`, because `transmit` throws when there is no session. `closeSession` closes the
 * session and schedules a readback.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants
import java.io.Closeable
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@Suppress("Unused")
class SeosApduReader(
    private val keys: MobileKeys,
    private val sessionType: ReaderSessionType,
) : SecureChannel, SecureChannelProvider, Closeable {

    private val logger: Logger = LoggerFactory.getLogger(SeosApduReader::class.java)

    /**
     * Stays null until `open` succeeds. `opened` records that `open` finished, and `isOpen` needs
     * both this flag and a live session.
     */
    private var session: ReaderSession? = null
    private var opened: Boolean = false

    override fun isOpen(): Boolean {
        return isConnected() && this.opened
    }

    override fun isConnected(): Boolean {
        // A missing session counts as not connected.
        return this.session?.isSessionOpen ?: false
    }

    override fun maxLength(): Int {
        return 0
    }

    override fun identifier(): String? {
        return null
    }

    @Throws(StatusWordException::class)
    fun transmit(bytes: ByteArray): ApduResponse {
        // Reads the field once so the null check covers the rest of the call.
        val session = this.session
        if (session != null) {
            try {
                val apduCommand = ApduCommand.parse(bytes)
                val apduResult = if (apduCommand.isSelectAid()) {
                    val data = apduCommand.data
                    // Only SELECT AID commands are filtered here; every other command is passed on
                    // unchanged.
                    if (AidSelector.isSupported(data)) {
                        // A supported AID is answered only after the Seos applet was selected successfully
                        val selectApdu = SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid())
                        val result = session.process(selectApdu)
                        // If the Seos applet select fails, its response goes back as it is and
                        // `AidSelector.select` is not called.
                        if (result.status() == StatusWord.NO_ERROR) {
                            AidSelector.select(data)
                        } else {
                            result
                        }
                    } else {
                        // An unsupported AID returns early and nothing is sent to the session.
                        return ApduResponse(
                            StatusWord.FILE_NOT_FOUND.toBytes(),
                            StatusWord.FILE_NOT_FOUND
                        )
                    }
                } else {
                    session.process(apduCommand)
                }
                // Wraps the result's bytes and status so that callers get both.
                return ApduResponse(
                    apduResult.toBytes(),
                    apduResult.status()
                )
            } catch (e: RuntimeException) {
                (keys as InternalMobileKeys).eventBus().post(
                    ReaderErrorEvent(sessionType, e)
                )
                // Any `RuntimeException` from parsing or processing is posted with the session
                // type and answered with WRONG_LENGTH rather than thrown.
                return ApduResponse(
                    StatusWord.WRONG_LENGTH.toBytes(),
                    StatusWord.WRONG_LENGTH
                )
            }
        } else {
            // Without a session the call throws with FILE_NOT_FOUND instead of returning a
            // response.
            throw StatusWordException(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                    "",
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc947e.toInt()).toChar(),
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc9469.toInt()).toChar()
                ),
                StatusWord.FILE_NOT_FOUND
            )
        }
    }

    @Throws(StatusWordException::class)
    fun open() {
        // Calling again after a success does nothing. `opened` is set only after
        // `openReaderSession` returns, so a failed attempt leaves it false and a later call tries
        // again.
        if (opened) {
            return
        }
        try {
            this.session = this.keys.openReaderSession()
            this.opened = true
        } catch (e: MobileKeysException) {
            // A `MobileKeysException` and any other runtime failure both map to
            // `StatusWord.UNKNOWN` and keep the cause.
            throw StatusWordException(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й0439й0439й04390439(
                    "",
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac6c2).toChar(),
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc94fd.toInt()).toChar(),
                    (u3cbu3c0u3c0u3cbu3cbu3cbu3cb.ѵ0475ѵ04750475ѵ0475() xor 0x55f0d5a7).toChar()
                ),
                e,
                StatusWord.UNKNOWN
            )
        } catch (e: RuntimeException) {
            throw StatusWordException(
                u3c0u3c0u3c0u3c0u3c0u3c7u3c7.й04390439йй04390439(
                    "",
                    (u3cbu3c0u3cbu3cbu3cbu3cbu3cb.ѵѵѵ0475ѵѵ0475() xor 0x9cbc944c.toInt()).toChar(),
                    (u3cbu3cbu3c0u3cbu3cbu3cbu3cb.ѵѵ04750475ѵѵ0475() xor 0xeaac608).toChar()
                ),
                e,
                StatusWord.UNKNOWN
            )
        }
    }

    fun closeSession() {
        this.session?.close()
        // Resets the flag and schedules a readback even when no session exists.
        this.opened = false
        this.keys.scheduleReadback()
    }

    class ApduResponse(
        val data: ByteArray,
        val status: StatusWord
    )

    override fun secureChannel(): SecureChannel {
        /**
         * Builds a new reader with the same keys and session type; its session is separate and
         * must be opened on its own.
         */
        return SeosApduReader(this.keys, this.sessionType)
    }

    override fun lastResponse(): ByteArray? {
        try {
            // Opens the session as a side effect and returns null. An open failure becomes a
            // `GattException` with the same message.
            open()
            return null
        } catch (e: StatusWordException) {
            throw GattException(e.message)
        }
    }

    override fun close() {
        closeSession()
    }

    override fun transceive(bytes: ByteArray): ByteArray {
        try {
            // Returns only the response bytes and drops the status. A missing session becomes a
            // `GattException`.
            return transmit(bytes).data
        } catch (e: StatusWordException) {
            throw GattException(e.message)
        }
    }

    fun requestReadback() {
        // Schedules a readback without touching the session.
        keys.scheduleReadback()
    }
}

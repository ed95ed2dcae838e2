package app.ble.gatt

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord

class SeosReaderSession(mobileKeys: MobileKeys, storage: SessionCallbacks, channel: SessionConfig) : ReaderSession {
    private val storage = storage
    private val channel = channel
    private val reader = lazy {
        StatusWordException(mobileKeys, channel).apply { initialize() }
    }
    private val sessionHolder = StateEvent((mobileKeys as MobileKeysImpl).errorListener())

    init {
        storage.currentResult()?.apply {
            sessionHolder.open()
            storage.session().send(this)
        }
    }

    override fun process(command: ApduCommand): ApduResult {
        return processBytes(command.toBytes())
    }

    fun processBytes(message: ByteArray): ApduResult {
        fun processStatus(sw: StatusWord) {
            storage.handleStatusWord(sw)?.also {
                storage.session().send(it)
            }
        }
        try {
            val answer = reader.value.transmit(message)
            val sw = answer.statusWord()
            if (sw != StatusWord.NO_ERROR) {
                processStatus(sw)
            }
            return ApduResult(answer.responseBytes())
        } catch (e: Exception) {
            val sw = (e as? ApduException)?.statusWord()
            val message: ByteArray = (sw ?: StatusWord.FILE_NOT_FOUND).toBytes()
            storage.clearCurrent()
            processStatus(sw ?: StatusWord.UNKNOWN)
            return ApduResult(message)
        }
    }

    override fun close() {
        storage.clearCurrent()
        reader.value.close()
        storage.pendingResult()?.also {
            storage.attachSession(sessionHolder)
            storage.session().send(it)
        }
    }

    override fun isSessionOpen(): Boolean = reader.value.isConnected()
}

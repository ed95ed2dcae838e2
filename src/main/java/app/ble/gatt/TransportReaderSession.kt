package app.ble.gatt

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord

class TransportReaderSession(mobileKeys: MobileKeys, storage: SessionCallbacks, channel: ReaderConstants) : ReaderSession {
    private val storage = storage
    private val channel = channel
    private val reader = lazy {
        SeosApduReader(mobileKeys, channel).apply { open() }
    }
    private val sessionHolder = StateEvent((mobileKeys as MobileKeysImpl).connectionEvents)

    init {
        storage.sessionOpenedEvent()?.apply {
            sessionHolder.open()
            storage.eventBus().post(this)
        }
    }

    override fun process(command: ApduCommand): ApduResult {
        return processBytes(command.toBytes())
    }

    fun processBytes(message: ByteArray): ApduResult {
        fun processStatus(sw: StatusWord) {
            storage.handleStatusWord(sw)?.also {
                storage.eventBus().post(it)
            }
        }
        try {
            val answer = reader.value.transmit(message)
            val sw = answer.status
            if (sw != StatusWord.NO_ERROR) {
                processStatus(sw)
            }
            return ApduResult(answer.data)
        } catch (e: Exception) {
            val sw = (e as? StatusWordException)?.statusWord
            val message: ByteArray = (sw ?: StatusWord.FILE_NOT_FOUND).toBytes()
            storage.clearCurrent()
            processStatus(sw ?: StatusWord.UNKNOWN)
            return ApduResult(message)
        }
    }

    override fun close() {
        storage.clearCurrent()
        if (reader.isInitialized()) reader.value.close()
        storage.sessionClosedEvent()?.also {
            storage.onSessionEvent(sessionHolder)
            storage.eventBus().post(it)
        }
    }

    override fun isSessionOpen(): Boolean = reader.isInitialized() && reader.value.isConnected()
}

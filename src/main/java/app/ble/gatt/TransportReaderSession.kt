/*
 * Reader session that sends each APDU through a SeosApduReader and posts events for error status
 * words on the callbacks' event bus. Creating it may post an opened event and start the analytics
 * timing. close() posts a closed event and hands the analytics to the callbacks. A failed transmit
 * does not throw out; it answers with the exception's status word, or with FILE_NOT_FOUND when
 * there is none.
 */
package app.ble.gatt

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord

class TransportReaderSession(mobileKeys: MobileKeys, private val callbacks: SessionCallbacks, sessionType: ReaderSessionType) : ReaderSession {
    /**
     * The reader is opened only on the first APDU; close() and isSessionOpen() check
     * isInitialized() so that they never open it.
     */
    private val reader = lazy {
        SeosApduReader(mobileKeys, sessionType).apply { open() }
    }
    private val analytics = SessionAnalytics((mobileKeys as MobileKeysImpl).connectionEvents)

    init {
        callbacks.sessionOpenedEvent()?.apply {
            analytics.open()
            callbacks.eventBus().post(this)
        }
    }

    override fun process(command: ApduCommand): ApduResult {
        return processBytes(command.toBytes())
    }

    fun processBytes(message: ByteArray): ApduResult {
        fun processStatus(sw: StatusWord) {
            callbacks.handleStatusWord(sw)?.also {
                callbacks.eventBus().post(it)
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
            callbacks.clearCurrent()
            processStatus(sw ?: StatusWord.UNKNOWN)
            return ApduResult(message)
        }
    }

    override fun close() {
        callbacks.clearCurrent()
        if (reader.isInitialized()) reader.value.close()
        callbacks.sessionClosedEvent()?.also {
            callbacks.onSessionClosed(analytics)
            callbacks.eventBus().post(it)
        }
    }

    override fun isSessionOpen(): Boolean = reader.isInitialized() && reader.value.isConnected()
}

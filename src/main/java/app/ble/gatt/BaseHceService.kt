/*
 * Answers NFC reader commands only while the endpoint is personalized with at least one mobile
 * key, NFC attempts are allowed, and the screen is on or screen-off NFC is permitted. Taking the
 * InternalMobileKeys throttle opens a reader session that handles each APDU. A per-instance
 * handler then tries to release that session after the configured silence. A companion counter and
 * a shared handler carry a multi-tap sequence across service instances: they count taps up to
 * numberOfNfcTransactionsNeeded and reset an unfinished sequence RELEASE_DELAY ms after a release.
 */
package app.ble.gatt

import android.annotation.TargetApi
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.Handler
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

@TargetApi(19)
open class BaseHceService : HostApduService(), SessionCallbacks {

    private val log = LoggerFactory.getLogger(BaseHceService::class.java)

    private lateinit var readerSession: TransportReaderSession
    private var deactivationReason = -1
    private val handler = Handler()

    private fun nfcWithScreenOff() = nfcParameters().attemptNfcWithScreenOff()
    private fun nfcAttemptAllowed() = nfcParameters().attemptNfcPredicate().attemptNfc()
    private fun throttle() = (mobileKeys() as InternalMobileKeys).throttle()
    /**
     * A timeout of 0 or below means, in effect, no silence timer: Int.MAX_VALUE ms.
     */
    private fun timeoutMillis() = nfcParameters().timeout().takeIf { it > 0 } ?: Int.MAX_VALUE
    private fun transactionBackOff() = nfcParameters().transactionBackOff()
    /**
     * No back-off applies between the taps of a sequence. For example, with two taps needed, the
     * release after tap 1 has delay 0 and the release after tap 2 waits transactionBackOff.
     */
    private fun backOffDelay() = if (transactionCount< numberOfTransactions()) 0L else transactionBackOff()
    private fun numberOfTransactions() = nfcParameters().numberOfNfcTransactionsNeeded()
    private fun sessionAnalytics() = SessionAnalytics((mobileKeys() as MobileKeysImpl).connectionEvents)

    private fun hasPersonalizedKeys() = try {
        mobileKeys().endpointInfo.isPersonalized && !mobileKeys().listMobileKeys().isEmpty()
    } catch (e: Exception) {
        false
    }

    private fun releaseSessionIfExpired() {
        if (throttle().releaseAfter(this, backOffDelay())) {
            handler.removeCallbacksAndMessages(null)
            readerSession.close()
            // Only a finished sequence clears the counter at once. An unfinished one leaves
            // RELEASE_DELAY for the next tap, whose processCommandApdu cancels the pending reset.
            if (transactionCount == numberOfTransactions()) {
                // transaction complete
                transactionCount = 0
            } else {
                sharedHandler.postDelayed({ resetSession() }, RELEASE_DELAY)
            }
        }
    }

    private fun resetSession() {
        sessionAnalytics().reset()
        eventBus().post(closedEvent(deactivationReason))
        transactionCount = 0
        // Holds the throttle for the rest of the back-off, so the total after release is
        // RELEASE_DELAY + (backOff − RELEASE_DELAY) = backOff, for example 750 + 1250 = 2000 ms.
        if (transactionBackOff() > RELEASE_DELAY && throttle().tryAcquire(this)) {
            throttle().releaseAfter(this, transactionBackOff() - RELEASE_DELAY)
        }
    }

    fun createSession(): TransportReaderSession {
        return createSession(mobileKeys(), this,
                ReaderSessionType.READER_SESSION)
    }

    override fun eventBus(): EventManager = EventManager.getInstance(this)

    override fun logger(): Logger = log

    fun mobileKeys(): MobileKeys = MobileKeysApi.getInstance().mobileKeys

    fun nfcParameters(): NfcParameters =
            MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    override fun sessionOpenedEvent(): Any? {
        // Only the first tap of a sequence yields the opened event, just as only the tap that
        // completes the sequence yields the closed one.
        return if (transactionCount == 1) openedEvent() else null
    }

    override fun sessionClosedEvent(): Any? {
        return if (transactionCount == numberOfTransactions()) {
            closedEvent(deactivationReason)
        } else {
            null
        }
    }

    override fun handleStatusWord(word: StatusWord): Any? {
        val type = ReaderConnectionInfoType.fromStatusWord(word)
        return infoEvent(type)
    }

    override fun onSessionClosed(analytics: SessionAnalytics) {
        if (transactionCount == numberOfTransactions()) analytics.reset()
    }

    override fun readerId() = StringDecoder.decryptStringIntern("",
            (ConstantsC.code1() xor 0x9cbc9446L.toInt()).toChar(),
            (CharKeySource.code1() xor 0xf5012994L.toInt()).toChar())

    fun isNfcReady() = hasPersonalizedKeys() && nfcAttemptAllowed()
            && (DeviceSupport.isScreenOn(applicationContext) || nfcWithScreenOff())

    override fun onCreate() {
        super.onCreate()
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray? {
        if (isNfcReady()) {
            // A new tap starts only when this service is not already the throttle owner; if the
            // throttle cannot be taken, the command is left unanswered here with null.
            if (!throttle().isOwner(this)) {
                if (!throttle().tryAcquire(this)) {
                    return null
                }
                transactionCount++
                sharedHandler.removeCallbacksAndMessages(null)
                readerSession = createSession()
            }
            handler.removeCallbacksAndMessages(null)
            val response = readerSession.processBytes(commandApdu).toBytes()
            // Every command restarts the silence timer, so a release is attempted only after
            // timeoutMillis with no further command.
            handler.postDelayed({ releaseSessionIfExpired() }, timeoutMillis().toLong())
            return response
        } else {
            return null
        }
    }

    override fun onDeactivated(reason: Int) {
        deactivationReason = reason
        releaseSessionIfExpired()
    }

    private val sharedHandler: Handler
        get() = sharedHandlerLazy.value

    companion object {

        private val RELEASE_DELAY = 750L

        // shared across service instances
        private var transactionCount: Int = 0

        private val sharedHandlerLazy = lazy { Handler() }
    }
}

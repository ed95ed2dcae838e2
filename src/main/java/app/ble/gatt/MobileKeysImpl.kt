package app.ble.gatt

import com.assaabloy.mobilekeys.api.EndpointInfo
import com.assaabloy.mobilekeys.api.MobileKey
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.seos.access.util.SeosConstants

/**
 * The SDK instance; it hands out the sink that the parts report their events to, and opens the
 * secure element's sessions. What it read of the secure element is kept until the secure element changes,
 * since a reader's session holds the connection while readers ask whether keys are there.
 */
class MobileKeysImpl @JvmOverloads constructor(
    val connectionEvents: ConnectionEvents,
    connection: SecureElementConnection = SecureElementConnector.create(),
    deviceFacts: DeviceFacts? = null,
    environment: Environment? = null
) : MobileKeys, InternalMobileKeys, MobileKeysSdk, KeysProvider, SecureElementListener {
    private val sessionOpener = SessionOpener(connection, object : Callback {
        override fun onComplete() {}
    })
    private val keyRepository = KeyLister(sessionOpener)
    private val endpointInfoLoader = EndpointInfoLoader(sessionOpener, deviceFacts, environment)
    private val throttle = Throttle()
    private var endpoint: EndpointInfo? = null
    private var keys: List<MobileKey>? = null

    /** Set by [scheduleReadback], for the endpoint update to run a readback with the server. */
    @Volatile
    var readbackScheduled = false
        private set

    init {
        connection.registerListener(this)
    }

    override fun onSecureElementChange() {
        endpoint = null
        keys = null
    }

    override val endpointInfo: EndpointInfo
        get() = endpoint ?: endpointInfoLoader.endpointInfo.also { endpoint = it }

    override fun listMobileKeys(): List<MobileKey> = keys ?: keyRepository.keys.also { keys = it }

    override fun openReaderSession(): ReaderSession = sessionOpener.openReaderSession(SeosConstants.getSeosAppletAid(), true)

    override fun scheduleReadback() {
        readbackScheduled = true
    }

    override fun eventBus(): EventManager = EventManager.instance

    override fun throttle(): Throttle = throttle

    override fun getErrorListener(): ConnectionEvents = connectionEvents

    override fun getKeyRepository(): KeyRepository = keyRepository
}

package com.assaabloy.mobilekeys.api.ble

import android.content.Context
import app.ble.gatt.ActionType
import app.ble.gatt.OpeningDecider
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger.ConnectionMode
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger.NetworkCondition

/**
 * The root opening trigger of a scan configuration. The scanner registers with [create]; for each
 * reader heard while started it decides whether to open it: a reader that offers a proximity opening
 * is opened once it is heard at or above its proximity level, and once only while readers stay in
 * range unless the opening failed. [OpeningDecider] then chooses BLE or the network.
 */
class OpeningTriggerMediator @JvmOverloads constructor(
    private val connectionMode: ConnectionMode = ConnectionMode.BLE_ONLY,
    private val networkCondition: NetworkCondition? = null,
    private val fallbackToBle: Boolean = true
) : OpeningTrigger {

    /** What was decided for a reader, and the opening to make. */
    class Decision(val actionType: ActionType, val action: OpeningTriggerAction)

    private var scanner: BleScanner? = null
    private var started = false
    private val opened = mutableSetOf<String>()

    fun create(scanner: BleScanner) {
        this.scanner = scanner
    }

    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }

    fun destroy() {
        stop()
        opened.clear()
        scanner = null
    }

    fun readersInRange() = Unit

    fun noReadersInRange() = opened.clear()

    fun listReaders(): List<Reader> = scanner?.listReaders() ?: emptyList()

    fun openReader(reader: Reader, openingType: OpeningType) {
        scanner?.open(reader, openingType)
    }

    /** Whether [reader], heard at [rssi], is to be opened by proximity now; [trigger] is the trigger that asks. */
    @Suppress("UNUSED_PARAMETER")
    fun shouldOpen(trigger: OpeningTrigger, reader: Reader?, rssi: Int): Boolean {
        if (!started || reader == null || OpeningType.PROXIMITY !in reader.openingTypes || reader.address() in opened) return false
        val level = reader.rssiConfiguration.levelFor(OpeningType.PROXIMITY) ?: return false
        return rssi >= level
    }

    fun onScanReceivedInternal(context: Context, reader: Reader): Decision {
        val action = OpeningTriggerAction(ActionType.OPEN_READER, reader, OpeningType.PROXIMITY)
        if (!shouldOpen(this, reader, reader.rssi)) return Decision(ActionType.NONE, action)
        opened += reader.address()
        var actionType = ActionType.OPEN_READER
        OpeningDecider.dispatchOpening(context, this, OpeningType.PROXIMITY, reader,
            { _, _, fallback -> actionType = if (fallback) ActionType.OPEN_NETWORK_SECURE else ActionType.OPEN_NETWORK },
            { actionType = ActionType.NONE })
        return Decision(actionType, action)
    }

    override fun sessionFinished(readerAddress: String?, status: OpeningStatus, openingType: OpeningType?) {
        if (status != OpeningStatus.SUCCESS) opened.remove(readerAddress)
    }

    override fun getConnectionMode(): ConnectionMode = connectionMode

    override fun getNetworkCondition(): NetworkCondition? = networkCondition

    override fun failedNetworkShouldFallbackToBle(): Boolean = fallbackToBle
}

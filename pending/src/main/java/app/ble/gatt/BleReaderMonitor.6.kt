package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.SessionState

internal class BleReaderMonitor : ScanEventSink, BleScanner, ReaderEventSource, ReaderEventSink, ReaderEventHandler, CacheListener, ReaderConnectionListener {

    private var sessionId: Long = 0

    private var openingTrigger: OpeningTriggerAction? = null

    private lateinit var sessionReport: BleSessionReport

    lateinit var scanController: ReaderServiceHolder

    // Closes the session report on CLOSED; any other state is logged with its name capitalized.
    override fun onSessionStateChanged(state: SessionState) {
        if (state == SessionState.CLOSED) {
            this.sessionReport.onClose()
        } else {
            val format = StringDecoder.decryptStringIntern("", (ConstantsC.key() xor 0x9cbc94b5.toInt()).toChar(), (ConstantsC.key() xor 0x9cbc946a.toInt()).toChar())
            val objArr = arrayOfNulls<Any>(1)
            objArr[0] = StringBuilder().append(state.name.substring(0, 1).toUpperCase()).append(state.name.toLowerCase().substring(1).replace(StringDecoder.decryptStringIntern("", (CharCodeD.key() xor 0x55f0d5ee).toChar(), (CharCodeA.key() xor 0xeaac603).toChar()), StringDecoder.decryptStringIntern("", (ConstantsC.key() xor 0x9cbc9416.toInt()).toChar(), (CharCodeD.key() xor 0x55f0d5a1).toChar()))).toString()
            this.sessionReport.logEvent(String.format(format, *objArr))
        }
    }

    // A device state change ends the connection attempt as a Bluetooth communication failure:
    // the failure is reported, the session is closed and handed on, and scanning starts again.
    override fun onDeviceStateChanged(deviceId: ConnectionEvent2?, state: SessionState) {
        val address = deviceId.readerAddress()
        val sessionReportTag = StringDecoder.decryptStringIntern("", (CharCodeA.key() xor 0xeaac66f).toChar(), (ConstantsC.key() xor 0x9cbc9468.toInt()).toChar()) + address + StringDecoder.decryptStringIntern("", (ConstantsC.key() xor 0x9cbc941d.toInt()).toChar(), (CharCodeA.key() xor 0xeaac60a).toChar()) + state.name
        this.onReaderConnectionFailed(deviceId as Reader, this.openingTrigger?.openingType(), OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
        this.sessionReport.onDisconnect(state)
        this.sessionReport.onClose(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)
        scanController.handler.reportSession(this.sessionReport, this.sessionId)
        scanController.mediator.sessionFinished(address, OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED, this.openingTrigger?.openingType())
        this.startScanning()
    }
}

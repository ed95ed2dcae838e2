package app.ble.gatt

import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.SessionState

class BleReaderMonitor : 
    ScanEventSink, 
    BleScanner, 
    ReaderEventSource, 
    ReaderEventSink, 
    ReaderEventHandler, 
    CacheListener, 
    ReaderConnectionListener {

    private var sessionId: Long = 0
    private var openingTrigger: OpeningTriggerAction? = null
    private lateinit var sessionReport: BleSessionReport
    lateinit var scanController: ReaderServiceHolder

    override fun onSessionClosed(connectionEvent: ConnectionEvent2?, stateString: SessionState) {
        val address = DeviceAddressUtils.addressOf(connectionEvent)
        
        // Assembled but never used
        val debugMsg = StringDecoder.decode(
            "",
            (StringSeedPrimary.seed() xor 0x55f0d500).toChar(),
            (StringSeedPrimary.seed() xor 0x55f0d579).toChar(),
            (StringSeedPrimary.seed() xor 0x55f0d5a6).toChar()
        ) + address + StringDecoder.decode(
            "",
            (StringSeedSecondary.seed() xor 0xeaac67e).toChar(),
            (StringSeedPrimary.seed() xor 0x55f0d5da).toChar(),
            (StringSeedPrimary.seed() xor 0x55f0d5a5).toChar()
        ) + stateString.name
        sessionReport.onDisconnect(stateString)
        
        startScanning()
    }

    override fun onAdvertisement(advertisementData: ByteArray) {
        val eotMessage = EotMessage(advertisementData)
        
        sessionReport.onEotReceived(eotMessage)
        
        scanController.getConnector().disconnect()
        
        val stateEvent = scanController.getHandler()
        stateEvent.record(sessionReport, sessionId)
        
        // Notify trigger
        val openingTrigger: OpeningTrigger = scanController.getMediator()
        val readerAddress = this.openingTrigger?.getReaderAddress()
        val openingResult = sessionReport.getOpeningStatus()
        val openingType = this.openingTrigger?.openingType()
        openingTrigger.sessionFinished(readerAddress, openingResult, openingType)
        
        if (eotMessage.status() == OpeningStatus.SUCCESS) {
            onReaderConnectionClosed(
                this.openingTrigger?.reader(),
                OpeningResult(
                    eotMessage.status(),
                    eotMessage.bytes(),
                    this.openingTrigger?.openingType()
                )
            )
        } else {
            onReaderConnectionFailed(
                this.openingTrigger?.reader(),
                this.openingTrigger?.openingType(),
                eotMessage.status()
            )
        }
    }

    override fun onScanResponse(responseData: ByteArray) {
        sessionReport.fragmentReceived(responseData)
    }

    override fun onManufacturerData(manufacturerData: ByteArray) {
        sessionReport.sendingFragment(manufacturerData)
    }
}

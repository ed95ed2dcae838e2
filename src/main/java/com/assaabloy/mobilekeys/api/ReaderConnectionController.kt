package com.assaabloy.mobilekeys.api

import android.app.Notification
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters

/** How an app reaches its readers: it scans for them and opens them, over BLE, NFC or the network. */
interface ReaderConnectionController {
    val scanConfiguration: ScanConfiguration
    val nfcParameters: NfcParameters
    val isScanning: Boolean

    fun startScanning()

    fun startForegroundScanning(notification: Notification?)

    fun stopScanning()

    fun enableHce()

    fun disableHce()

    fun enableNetworkOpeningsViaNfc()

    fun disableNetworkOpeningsViaNfc()

    fun getNetworkParameters(): NetworkParameters

    fun countReaders(): Int

    fun listReaders(): List<Reader>

    fun openReader(reader: Reader, type: OpeningType)

    fun openNetworkReader(uri: String)
}

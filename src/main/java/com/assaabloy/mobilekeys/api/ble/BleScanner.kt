package com.assaabloy.mobilekeys.api.ble

/** The central scanner as the opening triggers see it: it scans, lists the readers in range and opens them. */
interface BleScanner {
    fun startScanning2()

    fun stopScanning()

    fun listReaders(): List<Reader>

    fun open(reader: Reader, openingType: OpeningType)

    /** Opens [reader] over the network; with [fallbackToBle], over BLE when the network opening fails. */
    fun openNetwork(reader: Reader, openingType: OpeningType, fallbackToBle: Boolean)

    fun getReaderConnectionListener(): ReaderConnectionListener

    fun getScanConfiguration(): ScanConfiguration
}

package com.assaabloy.mobilekeys.api.ble

/** Hears how an opening of a reader goes: the connection opened, closed with a result, or failed. */
interface ReaderConnectionListener {
    fun onReaderConnectionOpened(reader: Reader?, openingType: OpeningType)

    fun onReaderConnectionClosed(reader: Reader?, openingResult: OpeningResult)

    fun onReaderConnectionFailed(reader: Reader?, openingType: OpeningType?, openingStatus: OpeningStatus)
}

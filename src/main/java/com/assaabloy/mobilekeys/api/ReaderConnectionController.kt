package com.assaabloy.mobilekeys.api

import com.assaabloy.mobilekeys.api.hce.NfcParameters

/** How an app reaches its readers. */
interface ReaderConnectionController {
    val nfcParameters: NfcParameters

    fun openNetworkReader(uri: String)
}

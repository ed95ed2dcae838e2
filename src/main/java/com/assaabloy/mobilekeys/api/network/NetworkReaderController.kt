package com.assaabloy.mobilekeys.api.network

import android.net.Uri

/** Opens readers reached over the network, at a URI of host and port. */
interface NetworkReaderController {
    fun networkConfiguration(): NetworkParameters

    fun openNetworkReader(uri: Uri)

    fun openNetworkReaderSynchronous(uri: Uri): Boolean
}

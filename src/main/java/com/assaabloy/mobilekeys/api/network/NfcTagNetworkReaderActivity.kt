package com.assaabloy.mobilekeys.api.network

import android.app.Activity
import android.os.Bundle
import com.assaabloy.mobilekeys.api.MobileKeysApi

/** Started by Android when an NFC tag holds a network reader's URI: opens that reader if the app allows it, then ends. */
class NfcTagNetworkReaderActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.dataString
        if (enabled && uri != null) {
            MobileKeysApi.getInstance().readerConnectionController.openNetworkReader(uri)
        }
        finish()
    }

    companion object {
        @Volatile
        private var enabled = false

        @JvmStatic
        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }
    }
}

package com.assaabloy.mobilekeys.api.hce

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/**
 * The SDK's card-emulation service that Android starts. Until the HCE part (ConnectionConfig) builds,
 * it answers no command.
 */
class HceService : HostApduService() {
    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray? = null

    override fun onDeactivated(reason: Int) {}
}

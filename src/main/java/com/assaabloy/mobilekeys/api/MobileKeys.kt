package com.assaabloy.mobilekeys.api

import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.Select
import com.assaabloy.seos.access.SessionParameters
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset
import com.assaabloy.seos.access.domain.KeyNumber

/** The SDK instance an app works with. */
interface MobileKeys {
    /** The endpoint as the secure element describes it. */
    val endpointInfo: EndpointInfo

    fun listMobileKeys(): List<MobileKey>

    /** A session in which a reader's commands reach the Seos applet. */
    @Throws(MobileKeysException::class)
    fun openReaderSession(): ReaderSession

    /** Asks for the server to read the card back, after a reader session that may have written to it. */
    fun scheduleReadback()

    companion object {
        /** The session that lists the keys and reads the endpoint: no ADF selected, no privacy. */
        @JvmField
        val ADMIN_SESSION_PARAMS: SessionParameters = SessionParameters.Builder()
            .setSelection(Select.selectEmptySeos())
            .setPrivacyKeyset(DisabledPrivacyKeyset(KeyNumber.KEY_0))
            .build()
    }
}

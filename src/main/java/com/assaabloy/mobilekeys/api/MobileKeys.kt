package com.assaabloy.mobilekeys.api

import com.assaabloy.seos.access.Select
import com.assaabloy.seos.access.SessionParameters
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset
import com.assaabloy.seos.access.domain.KeyNumber

/** The SDK instance an app works with. */
interface MobileKeys {
    companion object {
        /** The session that lists the keys and reads the endpoint: no ADF selected, no privacy. */
        @JvmField
        val ADMIN_SESSION_PARAMS: SessionParameters = SessionParameters.Builder()
            .setSelection(Select.selectEmptySeos())
            .setPrivacyKeyset(DisabledPrivacyKeyset(KeyNumber.KEY_0))
            .build()
    }
}

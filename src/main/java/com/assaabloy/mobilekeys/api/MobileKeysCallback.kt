package com.assaabloy.mobilekeys.api

import com.assaabloy.mobilekeys.api.internal.util.ApiException

/** What an app hands in to hear how an SDK task it started has ended. */
interface MobileKeysCallback {
    fun onCompleted()

    fun onFailed(error: ApiException)
}

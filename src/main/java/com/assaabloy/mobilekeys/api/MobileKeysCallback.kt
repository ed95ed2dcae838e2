package com.assaabloy.mobilekeys.api

/** What an app hands in to hear how an SDK task it started has ended. */
interface MobileKeysCallback

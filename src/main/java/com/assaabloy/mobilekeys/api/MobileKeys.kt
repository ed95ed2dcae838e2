package com.assaabloy.mobilekeys.api

/** The SDK instance an app works with. */
interface MobileKeys

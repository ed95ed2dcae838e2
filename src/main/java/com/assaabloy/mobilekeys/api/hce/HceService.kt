package com.assaabloy.mobilekeys.api.hce

import app.ble.gatt.BaseHceService

/** The SDK's card-emulation service that Android starts when a reader selects one of its AIDs. */
class HceService : BaseHceService()

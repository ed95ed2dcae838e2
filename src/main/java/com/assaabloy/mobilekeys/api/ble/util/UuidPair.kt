package com.assaabloy.mobilekeys.api.ble.util

import java.util.UUID

/** A reader's GATT service and the characteristic that carries its data. */
data class UuidPair(val serviceUuid: UUID, val characteristicUuid: UUID)

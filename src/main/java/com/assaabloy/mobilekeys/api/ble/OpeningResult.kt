package com.assaabloy.mobilekeys.api.ble

/** The end of an opening: its status, the data the reader sent with it, and the opening type. */
class OpeningResult(val status: OpeningStatus, val payload: ByteArray, val openingType: OpeningType?)

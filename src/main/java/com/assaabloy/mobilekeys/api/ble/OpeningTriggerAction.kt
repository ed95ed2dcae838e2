package com.assaabloy.mobilekeys.api.ble

import app.ble.gatt.ActionType

/** An opening to make: what to do, with which reader, and the opening type. */
class OpeningTriggerAction(private val actionType: ActionType, private val reader: Reader, private val openingType: OpeningType) {
    fun action(): ActionType = actionType

    fun reader(): Reader = reader

    fun openingType(): OpeningType = openingType

    fun getReaderAddress(): String = reader.address()

    companion object {
        @JvmStatic
        fun openReader(reader: Reader, openingType: OpeningType) = OpeningTriggerAction(ActionType.OPEN_READER, reader, openingType)
    }
}

package com.assaabloy.mobilekeys.api.ble

/** How an opening ended. */
enum class OpeningStatus {
    SUCCESS,
    /** Another opening held the reader connection. */
    BUSY,
    TIMED_OUT,
    BLUETOOTH_COMMUNICATION_FAILED,
    /** The reader ended the transaction with a failure. */
    READER_FAILURE
}

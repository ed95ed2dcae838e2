package com.assaabloy.mobilekeys.api.ble

/** Posted on the SDK event bus when a reader comes in range, is heard again, or is gone. */
class ReaderVisibilityEvent private constructor(val type: Type, val reader: Reader) {
    enum class Type { APPEARED, UPDATED, DISAPPEARED }

    companion object {
        @JvmStatic
        fun readerAppeared(reader: Reader) = ReaderVisibilityEvent(Type.APPEARED, reader)

        @JvmStatic
        fun readerUpdated(reader: Reader) = ReaderVisibilityEvent(Type.UPDATED, reader)

        @JvmStatic
        fun readerDisappeared(reader: Reader) = ReaderVisibilityEvent(Type.DISAPPEARED, reader)
    }
}

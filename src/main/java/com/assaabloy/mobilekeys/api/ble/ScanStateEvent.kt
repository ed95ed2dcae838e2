package com.assaabloy.mobilekeys.api.ble

/** Posted on the SDK event bus when reader scanning starts or stops. */
class ScanStateEvent private constructor(val isScanning: Boolean) {
    companion object {
        @JvmStatic
        fun scanningStarted() = ScanStateEvent(true)

        @JvmStatic
        fun scanningStopped() = ScanStateEvent(false)
    }
}

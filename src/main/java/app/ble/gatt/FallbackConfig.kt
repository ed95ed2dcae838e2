package app.ble.gatt

class FallbackConfig : ErrorInfo(ConstantsHolder.FALLBACK)

package app.ble.gatt

class DefaultConfig : ErrorInfo(ConstantsHolder.DEFAULT)

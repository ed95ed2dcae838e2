package app.ble.gatt

/** A message that goes in one frame: its header byte, then its payload. */
class ApduMessage(val headerByte: Byte, val payload: ByteArray?)

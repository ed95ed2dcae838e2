package app.ble.gatt

/** The reader at the other end of a card-emulation connection; Android tells nothing more of it. */
class HceConnection

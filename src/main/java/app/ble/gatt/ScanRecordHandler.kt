package app.ble.gatt

/** Handed to each session strategy by ApduExchangeSelector; no member of it is called yet. */
class ScanRecordHandler

package app.ble.gatt

/** Handed to each session strategy by ScanModeSelector; no member of it is called yet. */
class AdvertisementParser

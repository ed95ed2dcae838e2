package app.ble.gatt

/** Reported once per new failing session slot. */
class SessionEstablishmentFailed(slot: Int) : ErrorInfo(ErrorKeys.Template(ErrorKeys.Key.SESSION_FAILED), "slot" to slot)

package app.ble.gatt

class DefaultUnknownStepException : BaseIndexedState(ErrorKeys.Codes.UNKNOWN_STEP)

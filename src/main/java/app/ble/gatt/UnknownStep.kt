/*
 * Marks an unknown step with the UNKNOWN_STEP error code.
 */
package app.ble.gatt

class UnknownStep : BaseIndexedState(ErrorKeys.Codes.UNKNOWN_STEP)

/*
 * Builds an indexed error state for a failed migration, storing the message and the cause's stack
 * trace as text under two keys the companion derives.
 */
package app.ble.gatt

/**
 * Only the stack-trace text reaches the base state, not the exception object.
 */
class MigrationFailure(message: String, cause: Exception) : BaseIndexedState(
    ErrorKeys.Index.MIGRATION_FAILURE,
    messageKey to message,
    causeKey to StackTraces.stackTraceToString(cause)
) {
    companion object {
        /**
         * Each char argument is a mask value XORed with a constant, then truncated to its low 16
         * bits.
         */
        private var causeKey: String = decryptStringIntern(
            "",
            (CharMaskBase.value() xor 0xf50129c4.toInt()).toChar(),
            (CharMaskSalt.value() xor 0x55f0d5a6).toChar()
        )
        private var messageKey: String = decryptWithKey(
            "",
            (CharMaskBase.value() xor 0xf501296c.toInt()).toChar(),
            (CharMaskBase.value() xor 0xf501291d.toInt()).toChar(),
            (CharMaskShift.value() xor 0xeaac609).toChar()
        )

        // Both keys are assigned twice; the later values are the ones used.
        init {
            // Runs after the property initializers, so the constructor reads these values rather
            // than the first ones.
            causeKey = decryptStringIntern(
                "",
                (CharMaskSeed.value() xor 0x9cbc94ec.toInt()).toChar(),
                (CharMaskSeed.value() xor 0x9cbc946e.toInt()).toChar()
            )
            messageKey = decryptStringIntern(
                "",
                (CharMaskBase.value() xor 0xf50129b6.toInt()).toChar(),
                (CharMaskShift.value() xor 0xeaac60d).toChar()
            )
        }
    }
}

/*
 * Builds an indexed state recording which migrations have run, keyed by a derived string; the
 * companion exposes another derived key.
 */
package app.ble.gatt

class MigrationHistory(performedMigrations: List<String>)
    : BaseIndexedState(
        ErrorKeys.Index.MIGRATION_HISTORY,
        decryptStringIntern(
            "",
            (CharMaskShift.value() xor 0xeaac672).toChar(),
            (CharMaskSeed.value() xor 0x9cbc946d.toInt()).toChar()
        ) to performedMigrations
    ) {

    companion object {
        @JvmField
        val KEY: String = decryptWithKey(
            "",
            (CharMaskBase.value() xor 0xf5012985.toInt()).toChar(),
            (CharMaskShift.value() xor 0xeaac699).toChar(),
            (CharMaskSeed.value() xor 0x9cbc946e.toInt()).toChar()
        )
    }
}

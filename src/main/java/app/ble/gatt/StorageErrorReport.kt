package app.ble.gatt

/** A credential storage that could not encrypt or decrypt its data. */
class StorageErrorReport(reason: Reason) : BaseIndexedState(ErrorKeys.Index.STORAGE_ERROR, "reason" to reason.name) {
    enum class Reason { DECRYPT_FAILURE, ENCRYPT_FAILURE }
}

package app.ble.gatt

/** How long storing the credentials took: encrypting them, then writing them (milliseconds). */
class StorageTiming(encryptMillis: Int, commitMillis: Int) :
    ErrorInfo(ErrorKeys.Index.STORAGE_TIMING, "encrypt" to encryptMillis, "commit" to commitMillis)

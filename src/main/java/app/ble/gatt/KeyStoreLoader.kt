/*
 * Singleton function object returning KeystoreCipherStorage.keyStore when invoked.
 */
package app.ble.gatt

import java.security.KeyStore

object KeyStoreLoader : () -> KeyStore {

    /**
     * Calling the object itself delegates to loadKeyStore.
     */
    override fun invoke(): KeyStore {
        return loadKeyStore()
    }

    fun loadKeyStore(): KeyStore {
        return KeystoreCipherStorage.keyStore
    }
}

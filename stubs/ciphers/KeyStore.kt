// Stand-in for the device's hardware key store, which these machines lack: a software AES key
// per storage location, kept for the life of the process.
package ciphers

import android.content.Context
import javax.crypto.Cipher

class KeyCipherFactory {
    fun create(context: Context, options: securestorage.StorageOptions): KeyCipher = TODO()
}

class KeyCipher {
    fun initCipher(context: Context): Cipher = TODO()
}

class KeyStoreEntry {
    fun delete() {
        TODO()
    }
}

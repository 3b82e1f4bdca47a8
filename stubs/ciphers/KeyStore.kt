// Stand-in for the device's hardware key store and biometric prompt, which these machines lack: a
// software AES key per storage location, kept for the life of the process, and an authentication
// that at once hands the cipher on to its callback.
package ciphers

import android.content.Context
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/** Software keys by storage location, and the IV of each location's last encrypting cipher. */
private val keys = HashMap<String, SecretKey>()
private val ivs = HashMap<String, ByteArray>()

class KeyCipherFactory {
    /** The key cipher of the storage location the options name. */
    fun create(context: Context, options: securestorage.StorageOptions): KeyCipher = KeyCipher(options.preferencesName())
}

class KeyCipher(@JvmField val location: String) {
    /**
     * An AES/GCM cipher on the location's key (made on first use). Decrypting uses the IV of the
     * location's last cipher initialised to encrypt.
     */
    fun initCipher(context: Context, mode: Int = Cipher.ENCRYPT_MODE): Cipher {
        val key = keys.getOrPut(location) { KeyGenerator.getInstance("AES").apply { init(256) }.generateKey() }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(mode, key)
            ivs[location] = cipher.iv
        } else {
            cipher.init(mode, key, GCMParameterSpec(128, ivs[location]))
        }
        return cipher
    }
}

/** A location's key in the store. */
class KeyStoreEntry(@JvmField val location: String) {
    fun delete() {
        keys.remove(location)
        ivs.remove(location)
    }
}

/** The biometric prompt: the user is taken as authenticated at once. */
object Authenticator {
    @JvmStatic
    fun authenticate(cipher: Cipher, callback: securestorage.ResultCallback) {
        callback.onAuthenticated(cipher)
    }
}

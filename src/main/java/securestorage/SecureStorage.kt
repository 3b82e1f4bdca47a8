package securestorage

import android.content.Context
import android.content.SharedPreferences
import javax.crypto.Cipher

/** Told when an authentication, or the work that follows it, ends. */
interface ResultCallback {
    fun onAuthenticated(result: Any?)

    fun onError(error: Exception)
}

/** The caller's storage options; "storageNamespace" names the storage location. */
class StorageOptions(@JvmField val options: Map<String, Any?>) {
    @JvmField
    val resetOnError: Boolean = TODO()

    @JvmField
    val backupName: String = TODO()

    fun preferencesName(): String = TODO()

    fun getNamespace(): String? = TODO()

    fun isNamespaced(): Boolean = TODO()
}

/** Builds the data cipher for a storage location. */
class CipherFactory {
    fun create(context: Context, cipher: Cipher): ciphers.DataCipher = TODO()

    fun isBiometric(): Boolean = TODO()

    fun keyStore(context: Context): ciphers.KeyStoreEntry = TODO()
}

class SecureStorage(@JvmField val context: Context, @JvmField val options: StorageOptions, @JvmField val cipherFactory: CipherFactory) {
    @JvmField
    var cipher: ciphers.DataCipher? = null

    fun writeAlgorithmMarkers(edits: builders.MultiHolder) {
        TODO()
    }

    fun authenticate(cipher: Cipher, callback: ResultCallback) {
        TODO()
    }

    fun deleteAll(edits: builders.MultiHolder, callback: ResultCallback) {
        TODO()
    }

    companion object {
        @JvmStatic
        fun encryptAll(data: Map<*, *>, preferences: SharedPreferences, cipher: ciphers.DataCipher) {
            TODO()
        }

        @JvmStatic
        fun applyEdits(edits: builders.MultiHolder) {
            TODO()
        }
    }
}

/** What a migration between two authentications works on. */
class MigrationState(
    @JvmField val storage: SecureStorage,
    @JvmField val edits: builders.MultiHolder,
    @JvmField val preferences: SharedPreferences,
    @JvmField val backupPreferences: SharedPreferences,
    @JvmField val callback: ResultCallback
)

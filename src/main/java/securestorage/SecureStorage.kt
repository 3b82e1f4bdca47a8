/*
 * Keeps key-value data encrypted in SharedPreferences. StorageOptions turns the option map into
 * preference file names. CipherFactory builds the data cipher and finds the key kept for the
 * location without a namespace. SecureStorage stages changes in a shared editor, and applyEdits
 * commits them; ResultCallback reports authentication and finished work, and MigrationState holds
 * what a migration needs.
 */
package securestorage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import javax.crypto.Cipher

/** Told when an authentication, or the work that follows it, ends. */
interface ResultCallback {
    fun onAuthenticated(result: Any?)

    fun onError(error: Exception)
}

/** The caller's storage options; "storageNamespace" names the storage location. */
class StorageOptions(@JvmField val options: Map<String, Any?>) {
    /**
     * Only an option whose text is exactly "true" counts, so Boolean true or the string "true"
     * enables it, while a missing option gives false.
     */
    @JvmField
    val resetOnError: Boolean = options["resetOnError"].toString() == "true"

    /** Name of the backup preferences file kept during a migration. */
    @JvmField
    val backupName: String = options["backupName"] as String? ?: preferencesName() + "_backup"

    /**
     * A namespace of "photos" gives "encrypted_storage_photos", and the default backup name then
     * is "encrypted_storage_photos_backup"; with no namespace the name is "encrypted_storage".
     */
    fun preferencesName(): String = if (isNamespaced()) "encrypted_storage_" + getNamespace() else "encrypted_storage"

    /** The namespace, or "default" (the one a relocation adds) when there is none. */
    fun getNamespace(): String = options["storageNamespace"] as String? ?: "default"

    /**
     * Tests only presence, so a non-String namespace passes here but makes getNamespace throw
     * ClassCastException.
     */
    fun isNamespaced(): Boolean = options["storageNamespace"] != null
}

/**
 * Builds the data cipher (kind 28) whose wrapped key lives at the options' location. biometric
 * tells whether its key cipher needs an authentication.
 */
class CipherFactory(@JvmField val options: StorageOptions, @JvmField val biometric: Boolean) {
    fun create(context: Context, cipher: Cipher): ciphers.DataCipher =
        app.media.pipeline.MultiTask(context, cipher, options)

    fun isBiometric(): Boolean = biometric

    /** The key kept for the location without a namespace, where keys lived before namespaces. */
    fun keyStore(context: Context): ciphers.KeyStoreEntry =
        ciphers.KeyStoreEntry(StorageOptions(options.options - "storageNamespace").preferencesName())
}

class SecureStorage(@JvmField val context: Context, @JvmField val options: StorageOptions, @JvmField val cipherFactory: CipherFactory) {
    @JvmField
    var cipher: ciphers.DataCipher? = null

    /** Records in the edits that data and keys now use the current algorithm. */
    fun writeAlgorithmMarkers(edits: builders.MultiHolder) {
        val name = ciphers.CipherKind.AES_GCM_NoPadding.name
        // Both keys get the same name. The change is only staged in the editor, and !! throws when
        // the edits hold no editor.
        edits.editor!!.putString("keyCipherAlgorithm", name).putString("storageCipherAlgorithm", name)
    }

    /** Authenticates the user for cipher; the callback gets the cipher once it may be used. */
    fun authenticate(cipher: Cipher, callback: ResultCallback) {
        ciphers.Authenticator.authenticate(cipher, callback)
    }

    /** Adds the deletion of all stored data to the edits and reports success. */
    fun deleteAll(edits: builders.MultiHolder, callback: ResultCallback) {
        edits.editor!!.clear()
        // The clear is still only staged when success is reported; it takes effect through
        // applyEdits.
        callback.onAuthenticated(null)
    }

    companion object {
        /** Stores each value's text encrypted by cipher, in Base64, under its key. */
        @JvmStatic
        fun encryptAll(data: Map<*, *>, preferences: SharedPreferences, cipher: ciphers.DataCipher) {
            val editor = preferences.edit()
            for ((key, value) in data) {
                // Keys must be Strings or the cast throws. Each value is encrypted as the UTF-8
                // bytes of its text, so null is stored as the text "null".
                editor.putString(key as String, Base64.encodeToString(cipher.encrypt(value.toString().toByteArray()), Base64.DEFAULT))
            }
            // A single apply after the loop writes all entries together, asynchronously.
            editor.apply()
        }

        @JvmStatic
        fun applyEdits(edits: builders.MultiHolder) {
            edits.editor!!.apply()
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

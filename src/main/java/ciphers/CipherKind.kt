/*
 * Defines a cipher interface and the cipher kinds, each holding one key cipher factory created
 * with the enum.
 */
package ciphers

import android.content.Context

/** Encrypts and decrypts stored values. */
interface DataCipher {
    fun encrypt(plainText: ByteArray): ByteArray

    fun decrypt(cipherText: ByteArray): ByteArray

    fun deleteKey(context: Context)
}

enum class CipherKind(@JvmField val factory: KeyCipherFactory) {
    AES_GCM_NoPadding(KeyCipherFactory())
}

/*
 * Persists a key after authentication: the app key is encrypted with the given cipher,
 * Base64-encoded and written into the owner's preferences, while failures are passed to the owner.
 */
package completion

import android.content.Context
import android.util.Base64

/**
 * A merged callback: kind 12 stores a recovered app key wrapped by a new cipher, at the location
 * of its owner's options (a kind-25 MultiTask: first the options, fourth the storage). Errors go
 * back to the owner.
 */
class CallbackHandle(
    @JvmField val kind: Int,
    @JvmField val owner: app.media.pipeline.MultiTask,
    @JvmField val cipher: javax.crypto.Cipher,
    @JvmField val appKey: ByteArray,
    @JvmField val flag: Boolean
) : securestorage.ResultCallback {
    override fun onAuthenticated(result: Any?) {
        val options = owner.first as securestorage.StorageOptions
        val context = (owner.fourth as securestorage.SecureStorage).context
        // Opens the preferences named by the options in private mode; apply writes asynchronously,
        // so this returns before the disk write.
        context.getSharedPreferences(options.preferencesName(), Context.MODE_PRIVATE).edit()
            .putString("BVGqbjeMtyjY0rCRpg3O2UKPiclYoIQYtV4RxXVVrcE0mIIryRXOQOhSOEPdI", Base64.encodeToString(cipher.doFinal(appKey), Base64.DEFAULT))
            .apply()
    }

    override fun onError(error: Exception) {
        owner.onError(error)
    }
}

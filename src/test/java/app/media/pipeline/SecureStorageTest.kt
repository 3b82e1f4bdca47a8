/*
 * Tests MultiTask as an AES-GCM data cipher and as the callbacks that migrate or relocate stored
 * values in SecureStorage. Keys come from the AES_GCM_NoPadding factory, initialised with mode 1
 * or 2, which are Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE. prefs opens the SharedPreferences
 * the options name, and Rec counts successes and keeps the last error. Tests write and read those
 * preferences directly to check what each step leaves behind.
 */
package app.media.pipeline

import android.util.Base64
import builders.MultiHolder
import ciphers.CipherKind
import completion.CallbackHandle
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import securestorage.*

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private val app = RuntimeEnvironment.getApplication()

    class Rec : ResultCallback {
        var ok = 0
        var err: Exception? = null
        override fun onAuthenticated(r: Any?) { ok++ }
        override fun onError(e: Exception) { err = e }
    }

    private fun opts(vararg p: Pair<String, Any?>) = StorageOptions(mapOf(*p))
    private fun key(o: StorageOptions, mode: Int = 1) = CipherKind.AES_GCM_NoPadding.factory.create(app, o).initCipher(app, mode)
    private fun prefs(o: StorageOptions) = app.getSharedPreferences(o.preferencesName(), 0)
    private fun storage(o: StorageOptions) = SecureStorage(app, o, CipherFactory(o, true))

    @Test
    fun dataCipherStoresWrappedKeyOnceAndRoundTrips() {
        val o = opts()
        val a = MultiTask(app, key(o), o)
        val sealed = a.encrypt("hello".toByteArray())
        // 33 bytes means the 5 bytes of "hello" plus 28 bytes of overhead.
        assertEquals(33, sealed.size)
        // A second task with a decrypt-mode key for the same options opens what the first sealed.
        assertEquals("hello", String(MultiTask(app, key(o, 2), o).decrypt(sealed)))
        prefs(o).edit().putString("x", "y").commit()
        // Only x is left afterwards, so deleteKey removed the stored key entry and kept other
        // values.
        a.deleteKey(app)
        assertEquals(mapOf("x" to "y"), prefs(o).all)
        val n = opts("storageNamespace" to "none passed")
        // Without a key passed in, two separate tasks on one namespace still share data, so the
        // first must store its key where the second finds it.
        val sealedByFirst = MultiTask(app, null, n).encrypt("hi".toByteArray())
        assertEquals("hi", String(MultiTask(app, null, n).decrypt(sealedByFirst)))
    }

    @Test(expected = AEADBadTagException::class)
    fun tamperedDataFailsToDecrypt() {
        val c = MultiTask(app, key(opts()), opts())
        val sealed = c.encrypt(ByteArray(3))
        // Changing one byte breaks the GCM tag check, so decrypt throws AEADBadTagException.
        sealed[14]++
        c.decrypt(sealed)
    }

    @Test
    fun migrationReencryptsDropsBackupAndOldKey() {
        val old = opts()
        val o = opts("storageNamespace" to "n")
        val oldCipher = MultiTask(app, key(old), old)
        val s = storage(o)
        val p = prefs(o)
        val backup = app.getSharedPreferences(o.backupName, 0)
        backup.edit().putString("k", "old").commit()
        p.edit().putString(o.backupName, "1").commit()
        val edits = MultiHolder(p.edit())
        val rec = Rec()
        val k = key(o)
        // The migration callback re-encrypts the map with the new key, commits through edits and
        // reports success to rec exactly once.
        s.authenticate(k, MultiTask(k, hashMapOf("k" to "v"), oldCipher, MigrationState(s, edits, p, backup, MultiTask(s, edits, rec, "RSA")), 24))
        assertEquals(1, rec.ok)
        // The new value decrypts with the storage cipher, the backup store and its marker are
        // gone, the new algorithm name is recorded, and the old options' preferences are emptied.
        assertEquals("v", String(s.cipher!!.decrypt(Base64.decode(p.getString("k", null), 0))))
        assertTrue(backup.all.isEmpty())
        assertFalse(p.contains(o.backupName))
        assertEquals("AES_GCM_NoPadding", p.getString("storageCipherAlgorithm", null))
        assertTrue(prefs(old).all.isEmpty())
    }

    @Test
    fun migrationFailureAndCancelReachCallback() {
        val o = opts()
        val p = prefs(o)
        val rec = Rec()
        val s = storage(o)
        // The cipher from getInstance is never initialised; the test expects onAuthenticated to
        // report an IllegalStateException and leave no cipher on the storage.
        val t = MultiTask(Cipher.getInstance("AES/GCM/NoPadding"), HashMap<Any, Any>(), null, MigrationState(s, MultiHolder(p.edit()), p, p, rec), 24)
        t.onAuthenticated(1)
        assertTrue(rec.err is IllegalStateException)
        assertNull(s.cipher)
        // Cancellation reports a new error whose message starts with the fixed prefix.
        t.onError(Exception())
        assertTrue(rec.err!!.message!!.startsWith("Migration cancelled: "))
    }

    @Test
    fun relocationReportsMissingKeyOrMovesItHere() {
        val o = opts()
        val s = storage(o)
        val rec = Rec()
        val k = key(o)
        // The handle holds an empty byte array, and the failure's cause must say no key was found.
        MultiTask(o, k, CallbackHandle(12, MultiTask(s, MultiHolder(prefs(o).edit()), rec, ""), k, ByteArray(0), false), s, 25).onAuthenticated(k)
        assertEquals("No biometric app key found to recover", rec.err!!.cause!!.message)
        // other uses o's namespace as its own; after relocating through authenticate, a key for o
        // decrypts what other sealed, so the key now sits under o.
        val other = opts("storageNamespace" to o.getNamespace())
        val sealed = MultiTask(app, key(other), other).encrypt("v".toByteArray())
        val dec = key(other, 2)
        s.authenticate(dec, MultiTask(o, dec, null, s, 25))
        assertEquals("v", String(MultiTask(app, key(o, 2), o).decrypt(sealed)))
    }

    @Test
    fun migrationErrorResetsDataOnlyWhenAsked() {
        // Both branches run with distinct namespaces so their preferences never mix.
        for (reset in listOf(true, false)) {
            val s = storage(opts("resetOnError" to reset, "storageNamespace" to "$reset"))
            val p = prefs(s.options)
            p.edit().putString("old", "x").commit()
            val rec = Rec()
            // The pending edit puts a to b: with reset the old data is cleared, the edit is
            // committed and success is reported; without it nothing is committed and the error
            // names the algorithm.
            MultiTask(s, MultiHolder(p.edit().putString("a", "b")), rec, "RSA").onError(Exception())
            if (reset) {
                assertEquals(1, rec.ok)
                assertEquals(mapOf("a" to "b"), p.all)
            } else {
                assertTrue(rec.err!!.message!!.contains("algorithm change (RSA)"))
                assertEquals(mapOf("old" to "x"), p.all)
            }
        }
    }
}

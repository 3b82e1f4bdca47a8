/*
 * Drops a backup by clearing its own preferences file and queueing removal of its entry on a
 * shared editor.
 */
package android.support.v4.media.session

import android.content.SharedPreferences

object BackupCleaner {
    /**
     * Deletes the backup named backupName once the data has been re-encrypted: its file is
     * cleared and the edits remove its entry from preferences.
     */
    @JvmStatic
    fun deleteBackup(preferences: SharedPreferences, backupPreferences: SharedPreferences, edits: builders.MultiHolder, backupName: String) {
        backupPreferences.edit().clear().apply()
        // Needs a holder built from an editor, or the !! throws; the removal lands only when that
        // editor is applied.
        edits.editor!!.remove(backupName)
    }
}

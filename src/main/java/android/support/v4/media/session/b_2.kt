package android.support.v4.media.session

import android.content.SharedPreferences

object b_2 {
    /** Deletes the backup named backupName once the data has been re-encrypted. */
    @JvmStatic
    fun p(preferences: SharedPreferences, backupPreferences: SharedPreferences, edits: builders.MultiHolder, backupName: String) {
        TODO()
    }
}

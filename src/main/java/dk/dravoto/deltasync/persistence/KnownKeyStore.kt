/*
 * Maps each username to a key id in private shared preferences; save overwrites any earlier id,
 * and clear drops every username at once.
 */
package dk.dravoto.deltasync.persistence

import android.content.Context
import androidx.core.content.edit

/**
 * Remembers, per username, the key id last recorded on this device.
 */
class KnownKeyStore(context: Context) {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Null when nothing was saved for this username.
     */
    fun load(username: String): String? = prefs.getString(username, null)

    fun save(username: String, keyId: String) = prefs.edit { putString(username, keyId) }

    fun clear() = prefs.edit { clear() }

    companion object {
        private const val FILE = "deltasync_known_keys"
    }
}

/*
 * Stores one sync time per database id in private shared preferences, where a later save replaces
 * the earlier time.
 */
package dk.dravoto.deltasync.persistence

import android.content.Context
import androidx.core.content.edit

/**
 * When each database was last synced from this device, keyed by database id.
 */
class LastSyncStore(context: Context) {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Absent ids read as the -1 default, and the filter turns that, or any stored negative time,
     * into null.
     */
    fun load(databaseId: String): Long? = prefs.getLong(databaseId, -1L).takeIf { it >= 0 }

    fun save(databaseId: String, at: Long = System.currentTimeMillis()) =
        prefs.edit { putLong(databaseId, at) }

    /** Forget every recorded time. */
    fun clear() = prefs.edit { clear() }

    companion object {
        private const val FILE = "deltasync_last_sync"
    }
}

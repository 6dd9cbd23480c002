/*
 * The app's configuration from Setup: the server database chosen and the .kdbx document matched
 * with it, in private shared preferences. Main and sync read it.
 */
package dk.dravoto.deltasync.persistence

import android.content.Context
import android.net.Uri
import androidx.core.content.edit

class SyncConfigStore(context: Context) {
    data class Config(val databaseId: String, val databaseName: String, val kdbxUri: Uri)

    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Null until Setup saved a database and a file. */
    fun load(): Config? {
        val uri = prefs.getString(URI, null) ?: return null
        return Config(prefs.getString(ID, null) ?: return null, prefs.getString(NAME, null) ?: return null, Uri.parse(uri))
    }

    fun save(config: Config) = prefs.edit {
        putString(ID, config.databaseId)
        putString(NAME, config.databaseName)
        putString(URI, config.kdbxUri.toString())
    }

    companion object {
        private const val FILE = "deltasync_config"
        private const val ID = "databaseId"
        private const val NAME = "databaseName"
        private const val URI = "kdbxUri"
    }
}

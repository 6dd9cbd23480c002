/*
 * The TokenStore the app uses: the enrolled device's server URL, id, token and private key in
 * private shared preferences, the key as Base64.
 */
package dk.dravoto.deltasync.persistence

import android.content.Context
import android.util.Base64
import androidx.core.content.edit
import dk.dravoto.deltasync.sync.TokenStore

class PrefsTokenStore(context: Context) : TokenStore {
    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    override fun load(): TokenStore.Credentials? {
        // If any of the four values is missing, load returns null, so a partial save never yields
        // credentials.
        val key = prefs.getString(KEY, null) ?: return null
        return TokenStore.Credentials(
            prefs.getString(URL, null) ?: return null,
            prefs.getString(ID, null) ?: return null,
            prefs.getString(TOKEN, null) ?: return null,
            Base64.decode(key, Base64.NO_WRAP),
        )
    }

    override fun save(serverUrl: String, deviceId: String, deviceToken: String, devicePrivateKey: ByteArray) =
        prefs.edit {
            putString(URL, serverUrl)
            putString(ID, deviceId)
            putString(TOKEN, deviceToken)
            putString(KEY, Base64.encodeToString(devicePrivateKey, Base64.NO_WRAP))
        }

    /**
     * Removes every key in this preferences file only, which makes load return null.
     */
    override fun clear() = prefs.edit { clear() }

    companion object {
        private const val FILE = "deltasync_device"
        private const val URL = "serverUrl"
        private const val ID = "deviceId"
        private const val TOKEN = "deviceToken"
        private const val KEY = "devicePrivateKey"
    }
}

/*
 * One sync of the configured database, as the Sync now button and the background job run it:
 * a backup of the .kdbx first, then the Synchronizer, then the time recorded. Blocking.
 */
package dk.dravoto.deltasync

import android.content.Context
import app.keemobile.kotpass.database.Credentials
import dk.dravoto.deltasync.api.ApiClient
import dk.dravoto.deltasync.persistence.DataStoreSyncStatePersistence
import dk.dravoto.deltasync.persistence.KdbxBackupStore
import dk.dravoto.deltasync.persistence.LastSyncStore
import dk.dravoto.deltasync.persistence.PrefsTokenStore
import dk.dravoto.deltasync.persistence.SyncConfigStore
import dk.dravoto.deltasync.sync.KdbxFile
import dk.dravoto.deltasync.sync.SyncProgressListener
import dk.dravoto.deltasync.sync.SyncResult
import dk.dravoto.deltasync.sync.Synchronizer
import mobile.Session

object SyncRunner {
    /** Saving the backup failed, so the sync did not run. */
    class BackupFailed(cause: Throwable) : Exception(cause.message, cause)

    fun run(
        context: Context,
        password: String,
        progress: SyncProgressListener = SyncProgressListener {},
        onBackup: (String) -> Unit = {},
    ): SyncResult {
        val device = PrefsTokenStore(context).load() ?: error(context.getString(R.string.status_not_enrolled))
        val config = SyncConfigStore(context).load() ?: error(context.getString(R.string.setup_title))
        val file = KdbxFile.of(context, config.kdbxUri)
        try {
            KdbxBackupStore(context).save(file.open().use { it.readBytes() }, file.name)
        } catch (e: Exception) {
            throw BackupFailed(e)
        }
        onBackup(file.name)
        val session = Session(password.toByteArray(), config.databaseId)
        try {
            val api = ApiClient(device.serverUrl, device.deviceToken)
            val persistence = DataStoreSyncStatePersistence(context)
            val result = Synchronizer(file, Credentials.from(password), api, session, persistence, progress)
                .sync(config.databaseId)
            LastSyncStore(context).save(config.databaseId)
            return result
        } finally {
            session.close()
        }
    }
}

package dk.dravoto.deltasync.sync

import app.keemobile.kotpass.database.Credentials
import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.database.encode

import dk.dravoto.deltasync.api.ApiClient

/**
 * Glue that takes a [KdbxFile], a kotpass-decoded database, the
 * [SyncEngine], and a watermark/timestamp [SyncStatePersistence], and produces a
 * write-back .kdbx that reflects the merged remote state.
 *
 * Flow:
 *   1. Read the .kdbx, decode against the user's master credentials.
 *   2. Build the local state from the decoded database.
 *   3. Pull the persisted watermark + per-entry stamps from caller-owned storage.
 *   4. Run [SyncEngine.sync].
 *   5. If anything was pulled, merge into the database and write back.
 *   6. Persist the new watermark + stamps.
 */
class Synchronizer(
    private val kdbxFile: KdbxFile,
    private val credentials: Credentials,
    private val api: ApiClient,
    private val crypto: CryptoSession,
    private val persistence: SyncStatePersistence,
    private val progress: SyncProgressListener = SyncProgressListener {},
) {
    fun sync(databaseId: String): SyncResult {
        progress.onProgress(SyncProgressEvent.Loading)
        // use closes the stream even if decoding fails, such as with wrong credentials.
        // KdbxDecoder also opens a KDBX 3 file that has bytes after its data blocks.
        val decoded = KdbxDecoder.decode(kdbxFile.open().use { stream -> stream.readBytes() }, credentials)
        val database: KeePassDatabase = decoded.db
        val state = KotpassLocalStateAdapter.read(database)
        val persisted = persistence.load(databaseId)
        // Persisted watermark and stamps must be copied into state before the engine runs, or
        // everything is re-pulled.
        // A watermark recorded under another pull schema is dropped, so everything is pulled again.
        state.lastSeq = if (persisted.pullSchema == SyncStatePersistence.CURRENT_PULL_SCHEMA) persisted.lastSeq else 0L
        state.syncedAt.putAll(persisted.syncedAt)

        val engine = SyncEngine(api, crypto, databaseId, progress)
        val result = engine.sync(state)

        // The .kdbx is rewritten only when something was pulled; a push-only run leaves the file
        // untouched.
        if (result.pulledEntries > 0 || result.pulledGroups > 0 || result.pulledDeletions > 0) {
            progress.onProgress(SyncProgressEvent.Writing)
            val updated = KotpassLocalStateAdapter.applyToDatabase(state, database)
            kdbxFile.writeAtomic { sink -> updated.encode(sink) }
        }

        // Saved only after the write-back, so a failed write never advances the watermark past
        // unmerged changes.
        persistence.save(
            databaseId,
            SyncStatePersistence.Persisted(
                lastSeq = state.lastSeq,
                syncedAt = state.syncedAt.toMap(),
                pullSchema = SyncStatePersistence.CURRENT_PULL_SCHEMA,
            ),
        )
        progress.onProgress(SyncProgressEvent.Done)
        return result.copy(trimmedTrailingBytes = decoded.trimmedTrailingBytes)
    }
}

package dk.dravoto.deltasync.sync

/**
 * Progress milestones emitted during a sync run.
 */
sealed interface SyncProgressEvent {
    /** Reading the .kdbx from disk. */
    object Loading : SyncProgressEvent
    /** Fetching remote changes. */
    data class Pulling(val current: Int, val total: Int) : SyncProgressEvent
    /** Merging pulled entries into the database and writing the .kdbx. */
    object Writing : SyncProgressEvent
    /** Uploading local changes. */
    data class Pushing(val current: Int, val total: Int) : SyncProgressEvent
    /** Sync complete. */
    object Done : SyncProgressEvent
}

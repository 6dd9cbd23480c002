/*
 * Defines a storage contract that loads and saves, per database id, a snapshot of the pull cursor,
 * a map of string keys to instants and the pull schema version those values were fetched under;
 * both calls declare InterruptedException.
 */
package dk.dravoto.deltasync.sync

import kotlinx.datetime.Instant

/**
 * Pluggable persistence for a database's sync state, keyed by `databaseId`.
 */
interface SyncStatePersistence {
    /** Returns the saved snapshot for [databaseId]. */
    @Throws(InterruptedException::class)
    fun load(databaseId: String): Persisted

    /** Saves [persisted] for [databaseId]. */
    @Throws(InterruptedException::class)
    fun save(databaseId: String, persisted: Persisted)

    /**
     * Serialised sync state. [pullSchema] stores the schema version the
     * [lastSeq]/[syncedAt] values were fetched under; it defaults to `0`.
     */
    data class Persisted(
        val lastSeq: Long = 0L,
        val syncedAt: Map<String, Instant> = emptyMap(),
        val pullSchema: Int = 0,
    )

    /**
     * Set to 1 rather than the default pullSchema of 0, so a snapshot built without an explicit
     * schema can be told apart from one recorded under this engine's schema.
     */
    companion object {
        /** Pull schema version of the current engine. */
        const val CURRENT_PULL_SCHEMA: Int = 1
    }
}

/*
 * Keeps each database's sync state (last sequence, per-key sync instants and pull schema) in an
 * Android Preferences DataStore, as one JSON string per database id. save turns the instants into
 * strings, encodes the payload and writes it in a blocking edit. load reads the current snapshot,
 * decodes the JSON and parses the instants back. A missing or unreadable entry yields a default
 * Persisted.
 */
package dk.dravoto.deltasync.persistence

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dk.dravoto.deltasync.sync.SyncStatePersistence
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Process-wide DataStore holding the sync state of every database.
private val Context.syncStateDataStore: DataStore<Preferences> by preferencesDataStore(name = "sync_state")

/**
 * [SyncStatePersistence] backed by Jetpack DataStore (Preferences) on Android. Per-database sync state is stored as a JSON string under a single key derived from the databaseId.
 *
 * Blocking [load]/[save] implementations use `runBlocking`; callers should treat them as blocking I/O and invoke from a non-main thread.
 */
class DataStoreSyncStatePersistence(
    private val context: Context,
) : SyncStatePersistence {
    // Serializable mirror of Persisted with instants held as strings; the pullSchema default lets
    // JSON without that field still decode, as 0.
    @Serializable
    private data class PersistedPayload(
        val lastSeq: Long,
        val syncedAt: Map<String, String>,
        val pullSchema: Int = 0,
    )

    // ignoreUnknownKeys lets entries carrying extra fields still load, and encodeDefaults writes
    // pullSchema even when it is 0.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    override fun load(databaseId: String): SyncStatePersistence.Persisted {
        val key = stringPreferencesKey(databaseId)
        // first() takes one snapshot of the store; a database id with no stored entry returns a
        // default Persisted.
        val str = runBlocking { context.syncStateDataStore.data.first()[key] } ?: return SyncStatePersistence.Persisted()
        return try {
            val payload = json.decodeFromString<PersistedPayload>(str)
            SyncStatePersistence.Persisted(
                lastSeq = payload.lastSeq,
                syncedAt = payload.syncedAt.mapValues { Instant.parse(it.value) },
                pullSchema = payload.pullSchema,
            )
        } catch (_: Throwable) {
            // Any failure, whether in the JSON or in a single malformed timestamp, discards the
            // whole entry.
            SyncStatePersistence.Persisted()
        }
    }

    override fun save(
        databaseId: String,
        persisted: SyncStatePersistence.Persisted,
    ) {
        val key = stringPreferencesKey(databaseId)
        // Instant.toString yields ISO-8601 text, which Instant.parse in load reads back.
        val payload = PersistedPayload(
            lastSeq = persisted.lastSeq,
            syncedAt = persisted.syncedAt.mapValues { it.value.toString() },
            pullSchema = persisted.pullSchema,
        )
        val str = json.encodeToString(payload)
        runBlocking {
            context.syncStateDataStore.edit { it[key] = str }
        }
    }
}

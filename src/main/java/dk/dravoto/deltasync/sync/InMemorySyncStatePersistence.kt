/*
 * Keeps per-database sync state in a map for the life of the object; both calls lock the instance,
 * and an unknown id yields a fresh default Persisted without storing it.
 */
package dk.dravoto.deltasync.sync

/**
 * In-memory implementation of [SyncStatePersistence] that keeps all state only for the current session.
 *
 * State is lost when the process exits.
 */
class InMemorySyncStatePersistence : SyncStatePersistence {

    private val store = mutableMapOf<String, SyncStatePersistence.Persisted>()

    @Synchronized
    override fun load(databaseId: String): SyncStatePersistence.Persisted =
        store[databaseId] ?: SyncStatePersistence.Persisted()

    @Synchronized
    override fun save(databaseId: String, persisted: SyncStatePersistence.Persisted) {
        store[databaseId] = persisted
    }
}

/*
 * Runs one sync of a LocalState in two phases that must stay in this order. The pull phase pages
 * through rows after state.lastSeq, opens each row with the crypto key for its kind, and lets
 * merge decide by modification time, recording what it accepts in syncedAt. The push phase then
 * picks every object whose modification time differs from syncedAt, seals it, sends everything in
 * one push, and records the pushed times. The state is changed in place for the caller to persist;
 * exceptions from the api or crypto propagate with the cursor already advanced past the rows
 * processed.
 */
package dk.dravoto.deltasync.sync

import dk.dravoto.deltasync.api.ApiClient
import dk.dravoto.deltasync.canonical.CanonicalJson
import dk.dravoto.deltasync.canonical.Entry
import dk.dravoto.deltasync.canonical.Group
import java.util.Base64
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * One sync of a database's [LocalState] with the server: pulls the rows after the cursor, merges
 * them by modification time, then pushes what changed locally since it was last synced. Every
 * payload is sealed by [crypto]; the server sees ciphertext only.
 */
class SyncEngine(
    private val api: ApiClient,
    private val crypto: CryptoSession,
    private val databaseId: String,
    private val progress: SyncProgressListener = SyncProgressListener {},
) {
    /** A deleted entry or group, as a deletion row's payload. */
    @Serializable
    private data class Tombstone(val uuid: String, @Serializable(with = InstantIso8601Serializer::class) val deletedAt: Instant)

    // Applied counts as pulled, KeptLocal as kept, and Known as neither.
    private enum class Merge { Applied, KeptLocal, Known }

    fun sync(state: LocalState): SyncResult {
        val pulled = mutableMapOf<String, Int>()
        var kept = 0
        var done = 0
        do {
            // The cursor moves row by row below, so each request starts after the last row already
            // processed.
            val page = api.pull(databaseId, state.lastSeq)
            // page.total counts only rows after the current cursor, so adding done keeps the total
            // steady: with 450 rows, the first page reports 450, and after 200 rows the second
            // reports 250, giving 200 + 250 = 450.
            val total = done + page.total
            for (row in page.rows) {
                progress.onProgress(SyncProgressEvent.Pulling(++done, total))
                val payload = Base64.getDecoder().decode(row.payload)
                val outcome = when (row.kind) {
                    ENTRY -> {
                        val e = CanonicalJson.decodeFromString(Entry.serializer(), String(crypto.decryptEntry(payload)))
                        merge(state, "e:", e.uuid, e.times.modified) { state.entries[e.uuid] = e; true }
                    }
                    GROUP -> {
                        val g = CanonicalJson.decodeFromString(Group.serializer(), String(crypto.decryptGroup(payload)))
                        merge(state, "g:", g.uuid, g.times.modified) { state.groups[g.uuid] = g; true }
                    }
                    else -> {
                        // Any kind other than entry or group is read as a tombstone, opened with
                        // the entry key that also seals tombstones on push.
                        val t = CanonicalJson.decodeFromString(Tombstone.serializer(), String(crypto.decryptEntry(payload)))
                        merge(state, "d:", t.uuid, t.deletedAt) {
                            // The non-short-circuit or tries both maps, and the row counts as
                            // applied only if something was actually removed.
                            val removed = (state.entries.remove(t.uuid) != null) or (state.groups.remove(t.uuid) != null)
                            state.deletions[t.uuid] = t.deletedAt
                            removed
                        }
                    }
                }
                if (outcome == Merge.Applied) pulled.merge(row.kind, 1, Int::plus)
                if (outcome == Merge.KeptLocal) kept++
                state.lastSeq = maxOf(state.lastSeq, row.seq)
            }
        } while (page.hasMore)

        // Objects just taken from the server already have syncedAt equal to their modified time,
        // so they are not echoed back; objects never synced have no record and are always pushed.
        val entries = state.entries.values.filter { state.syncedAt["e:${it.uuid}"] != it.times.modified }
        val groups = state.groups.values.filter { state.syncedAt["g:${it.uuid}"] != it.times.modified }
        val deletions = state.deletions.filter { (uuid, at) -> state.syncedAt["d:$uuid"] != at }
        val total = entries.size + groups.size + deletions.size
        // Nothing changed means no push request at all.
        if (total > 0) {
            var current = 0
            // Progress counts in the order the lists are mapped: entries, then groups, then
            // deletions.
            fun seal(uuid: String, sealed: ByteArray): ApiClient.Item {
                progress.onProgress(SyncProgressEvent.Pushing(++current, total))
                return ApiClient.Item(uuid, Base64.getEncoder().encodeToString(sealed))
            }
            api.push(
                databaseId,
                ApiClient.Push(
                    entries = entries.map { seal(it.uuid, crypto.encryptEntry(CanonicalJson.encodeToString(Entry.serializer(), it).toByteArray())) },
                    groups = groups.map { seal(it.uuid, crypto.encryptGroup(CanonicalJson.encodeToString(Group.serializer(), it).toByteArray())) },
                    deletions = deletions.map { (uuid, at) ->
                        seal(uuid, crypto.encryptEntry(CanonicalJson.encodeToString(Tombstone.serializer(), Tombstone(uuid, at)).toByteArray()))
                    },
                ),
            )
            // syncedAt is updated only after push returns, so if push throws, the same objects are
            // picked again on the next sync.
            entries.forEach { state.syncedAt["e:${it.uuid}"] = it.times.modified }
            groups.forEach { state.syncedAt["g:${it.uuid}"] = it.times.modified }
            deletions.forEach { (uuid, at) -> state.syncedAt["d:$uuid"] = at }
        }
        return SyncResult(
            pulledEntries = pulled[ENTRY] ?: 0,
            pulledGroups = pulled[GROUP] ?: 0,
            pulledDeletions = pulled[DELETION] ?: 0,
            pulledLocalKept = kept,
            pushedEntries = entries.size,
            pushedGroups = groups.size,
            pushedDeletions = deletions.size,
            newLastSeq = state.lastSeq,
        )
    }

    /**
     * A row this device already holds (its own push coming back) is known; one older than the
     * local copy, or than the local deletion, is kept local; otherwise [apply] takes it, and
     * counts when it returns true.
     */
    private fun merge(state: LocalState, prefix: String, uuid: String, modified: Instant, apply: () -> Boolean): Merge {
        // Matching the recorded time means the row is one this device already holds.
        if (state.syncedAt[prefix + uuid] == modified) return Merge.Known
        val deletion = prefix == "d:"
        // For an incoming object, a local deletion time also counts as the local time, but an
        // incoming tombstone is not compared with a local one. If the local copy was modified at
        // 10:05 and the row at 10:00, the local copy is kept; equal times fall through and the
        // server copy is applied.
        val local = state.entries[uuid]?.times?.modified ?: state.groups[uuid]?.times?.modified
            ?: state.deletions[uuid].takeUnless { deletion }
        if (local != null && local > modified) return Merge.KeptLocal
        // An accepted newer object drops the local deletion record, so it is neither removed again
        // nor pushed as deleted.
        if (!deletion) state.deletions.remove(uuid)
        val counted = apply()
        // Recording the row's time keeps the push phase from sending it back.
        state.syncedAt[prefix + uuid] = modified
        return if (counted) Merge.Applied else Merge.Known
    }

    private companion object {
        const val ENTRY = "entry"
        const val GROUP = "group"
        /**
         * Only used to read the pulled-deletion count from the per-kind tally.
         */
        const val DELETION = "deletion"
    }
}

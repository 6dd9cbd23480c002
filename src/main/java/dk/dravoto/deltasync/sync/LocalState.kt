package dk.dravoto.deltasync.sync

import dk.dravoto.deltasync.canonical.Entry
import dk.dravoto.deltasync.canonical.Group
import kotlinx.datetime.Instant

/**
 * A database as the sync engine sees it: canonical entries and groups and the deletion times of
 * deleted objects, each by uuid, with the pull cursor and the modification time each object had
 * when it was last synced (keyed "e:", "g:" or "d:" and the uuid).
 */
class LocalState(
    val entries: MutableMap<String, Entry> = mutableMapOf(),
    val groups: MutableMap<String, Group> = mutableMapOf(),
    val deletions: MutableMap<String, Instant> = mutableMapOf(),
) {
    var lastSeq: Long = 0L
    val syncedAt: MutableMap<String, Instant> = mutableMapOf()
}

package dk.dravoto.deltasync.sync

/**
 * Summary of a sync run.
 *
 * @property pulledEntries number of entry rows merged from the server
 * @property pulledGroups number of group rows merged from the server
 * @property pulledDeletions number of tombstones processed
 * @property pulledLocalKept number of server rows skipped in favour of the local copy
 * @property pushedEntries number of entries pushed
 * @property pushedGroups number of groups pushed
 * @property pushedDeletions number of deletions pushed
 * @property newLastSeq the pull cursor value after the run
 * @property trimmedTrailingBytes number of trailing bytes trimmed during the run
 */
data class SyncResult(
    val pulledEntries: Int,
    val pulledGroups: Int = 0,
    val pulledDeletions: Int,
    val pulledLocalKept: Int,
    val pushedEntries: Int,
    val pushedGroups: Int = 0,
    val pushedDeletions: Int,
    val newLastSeq: Long,
    val trimmedTrailingBytes: Int = 0,
)

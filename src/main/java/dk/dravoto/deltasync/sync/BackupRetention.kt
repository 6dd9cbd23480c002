/*
 * Chooses which backup timestamps survive pruning: the newest few always stay, plus the newest one
 * from each local calendar day inside a trailing window; a duplicate timestamp collapses into the
 * returned set.
 */
package dk.dravoto.deltasync.sync

/**
 * Pure retention selection. Given the backup-blob timestamps and "now", returns the set of timestamps to KEEP.
 *
 * Kept:
 *  - the `latest` most-recent backups,
 *  - the most-recent backup of each calendar day (shifted by `offsetMillis`) within the past `days` days.
 */
internal object BackupRetention {
    private const val DAY_MS = 86_400_000L

    fun keep(
        times: Collection<Long>,
        now: Long,
        offsetMillis: (Long) -> Int,
        latest: Int = 5,
        days: Int = 7,
    ): Set<Long> {
        val sorted = times.sortedDescending()
        val keep = sorted.take(latest).toMutableSet()
        val cutoff = now - days * DAY_MS
        // Times exactly at the cutoff get no per-day slot; e.g. now = 10 days and days = 7 give a
        // cutoff of 3 days, so a backup at exactly 3 days is kept only if it is among the newest.
        sorted.filter { it > cutoff }
            .groupBy { t -> (t + offsetMillis(t)) / DAY_MS } // local calendar day (UTC when offset = 0)
            .forEach { (_, dayTimes) -> keep += dayTimes.first() } // input is descending → first() is newest
        return keep
    }
}

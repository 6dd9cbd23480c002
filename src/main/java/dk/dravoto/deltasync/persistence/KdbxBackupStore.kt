/*
 * Keeps timestamped copies of KDBX bytes in a private app directory. save skips empty or unchanged
 * input, writes through a temporary file, then calls prune, which deletes every backup whose time
 * BackupRetention does not keep; list recovers each backup's time and name from its file name.
 */
package dk.dravoto.deltasync.persistence

import android.content.Context
import dk.dravoto.deltasync.sync.BackupRetention
import java.io.File
import java.security.MessageDigest
import java.util.TimeZone

/**
 * Timestamped on-device copies of KDBX databases, stored at `filesDir/kdbx-backups/` as
 * `<takenAtMillis>_<kdbxName>`.
 */
class KdbxBackupStore(context: Context) {

    data class Backup(val file: File, val takenAtMillis: Long, val kdbxName: String) {
        val size: Long get() = file.length()
    }

    private val dir = File(context.filesDir, "kdbx-backups")

    /**
     * Snapshots [bytes] for [kdbxName], unless it's identical to the most recent backup
     * already on disk. Older backups are then pruned according to [BackupRetention].
     */
    fun save(bytes: ByteArray, kdbxName: String, now: Long = System.currentTimeMillis()) {
        if (bytes.isEmpty()) return
        dir.mkdirs()
        val newest = list().firstOrNull()
        // Only the single newest backup is compared, so bytes matching an older one are saved
        // again.
        if (newest != null && newest.file.readBytes().sha256().contentEquals(bytes.sha256())) return
        // Disallowed characters become underscores, so "My Vault.kdbx" saved at 1234 becomes
        // "1234_My_Vault.kdbx".
        val safeName = kdbxName.replace(Regex("[^A-Za-z0-9._-]"), "_").ifEmpty { "database.kdbx" }
        val name = "${now}_$safeName"
        // Write to a temp file and rename into place so an interrupted write can't leave a
        // half-written backup that still *looks* like a valid one.
        val tmp = File(dir, "$name.tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(File(dir, name))) {
            tmp.delete()
            return
        }
        prune(now)
    }

    /** All backups on disk, newest first. */
    fun list(): List<Backup> = (dir.listFiles() ?: emptyArray())
        .filter { it.isFile && !it.name.endsWith(".tmp") }
        .mapNotNull { file ->
            val takenAt = file.name.substringBefore('_').toLongOrNull() ?: return@mapNotNull null
            // Splitting at the first underscore gives time 1234 and name "My_Vault.kdbx"; names
            // without a numeric prefix are skipped.
            Backup(file, takenAt, file.name.substringAfter('_'))
        }
        .sortedByDescending { it.takenAtMillis }

    private fun prune(now: Long) {
        val files = list()
        val zone = TimeZone.getDefault()
        // getOffset supplies each instant's UTC offset in milliseconds, daylight saving included.
        val keep = BackupRetention.keep(files.map { it.takenAtMillis }, now, zone::getOffset)
        files.filter { it.takenAtMillis !in keep }.forEach { it.file.delete() }
    }

    private fun ByteArray.sha256(): ByteArray = MessageDigest.getInstance("SHA-256").digest(this)
}

package dk.dravoto.deltasync.sync

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream

/**
 * The user's .kdbx: a content Uri picked in Setup, or a file. [writeAtomic] encodes the whole
 * database in memory first, so a failed encode leaves the file as it was.
 */
class KdbxFile(val name: String, private val input: () -> InputStream, private val output: (ByteArray) -> Unit) {
    fun open(): InputStream = input()

    fun writeAtomic(write: (OutputStream) -> Unit) {
        output(ByteArrayOutputStream().also(write).toByteArray())
    }

    companion object {
        /** A file, replaced through a temporary file beside it. */
        fun of(file: File) = KdbxFile(file.name, { file.inputStream() }) { bytes ->
            val tmp = File(file.parentFile, "${file.name}.tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(file)) {
                tmp.delete()
                error("Could not replace ${file.name}")
            }
        }

        /** A document, truncated and written in one go. */
        fun of(context: Context, uri: Uri) = KdbxFile(
            uri.lastPathSegment?.substringAfterLast('/') ?: "database.kdbx",
            { context.contentResolver.openInputStream(uri) ?: error("Cannot read $uri") },
        ) { bytes ->
            (context.contentResolver.openOutputStream(uri, "wt") ?: error("Cannot write $uri")).use { it.write(bytes) }
        }
    }
}

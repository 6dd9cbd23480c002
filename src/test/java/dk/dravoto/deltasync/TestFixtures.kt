/*
 * Provides shared fixtures for the JVM tests: a server run as a child process from the stubs
 * folder, enrolled devices that each have their own temporary .kdbx, and builders for empty KDBX
 * files, entries and groups with whole-second timestamps. TestServer reads the process output in
 * the order the process prints it: first the listening line, then one line per username whose
 * third word is the token. Device enrolls when it is constructed. Each sync call builds a fresh
 * Synchronizer over the same file, API client and in-memory persistence, so the saved watermark
 * carries over between calls on one Device.
 */
package dk.dravoto.deltasync

import app.keemobile.kotpass.database.Credentials
import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.database.decode
import app.keemobile.kotpass.database.encode
import app.keemobile.kotpass.models.Entry
import app.keemobile.kotpass.models.EntryValue
import app.keemobile.kotpass.models.Group
import app.keemobile.kotpass.models.TimeData
import dk.dravoto.deltasync.api.ApiClient
import dk.dravoto.deltasync.sync.InMemorySyncStatePersistence
import dk.dravoto.deltasync.sync.KdbxFile
import dk.dravoto.deltasync.sync.Synchronizer
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.datetime.Instant
import mobile.Session
import org.linguafranca.pwdb.kdbx.KdbxCreds
import org.linguafranca.pwdb.kdbx.KdbxHeader
import org.linguafranca.pwdb.kdbx.KdbxSerializer

/** The server stand-in, started as README.md starts it, with one enrollment token per username given. */
class TestServer(vararg usernames: String) : AutoCloseable {
    /**
     * Port 0 lets the server choose a free port. Because stderr is merged into stdout, the lines
     * read below must be the first ones the process prints.
     */
    private val process = ProcessBuilder("java", "stubs/server/DeltaSyncServer.java", "0", *usernames)
        .redirectErrorStream(true).start()
    private val lines = process.inputStream.bufferedReader()
    /**
     * Blocks until the server prints its first line; url is whatever follows "listening on".
     */
    val url = lines.readLine().substringAfter("listening on ")
    /**
     * Reads one line per username, in the order given, so tokens[i] belongs to usernames[i]. A
     * line with fewer than three space-separated words throws IndexOutOfBoundsException.
     */
    val tokens = usernames.map { lines.readLine().split(" ")[2] }

    override fun close() {
        process.destroy()
        // Waits up to five seconds for the process to exit and ignores whether it did.
        process.waitFor(5, TimeUnit.SECONDS)
    }
}

/** A device enrolled with [token], syncing its own .kdbx with the master password. */
class Device(server: TestServer, token: String, name: String) {
    /**
     * Enrolls with a client that has no token, then wraps the returned device token in a second
     * client that is used for every later call.
     */
    val api = ApiClient(server.url, ApiClient(server.url).enroll(token, name, "AAEC").deviceToken)
    /**
     * Each device gets its own temporary directory, so two devices never share a file. The file
     * starts as an empty KDBX 4 database under "master".
     */
    val file = File(Files.createTempDirectory(name).toFile(), "$name.kdbx").apply { writeBytes(newKdbx("master")) }
    val persistence = InMemorySyncStatePersistence()

    /**
     * One password serves both as the KDBX credentials and, together with databaseId, as the
     * Session key bytes.
     */
    fun sync(databaseId: String, password: String = "master") = Synchronizer(
        KdbxFile.of(file), Credentials.from(password), api, Session(password.toByteArray(), databaseId), persistence,
    ).sync(databaseId)
}

/** A new, empty KDBX file (version 3 or 4) with a root group, as KeePass makes one. */
fun newKdbx(password: String, version: Int = 4): ByteArray {
    // Streams a minimal plain XML body through KeePassJava2's encrypting stream, using a default
    // header of the requested version. The root group's UUID is fixed, so every new file has the
    // same root UUID.
    val out = ByteArrayOutputStream()
    KdbxSerializer.createEncryptedOutputStream(KdbxCreds(password.toByteArray()), KdbxHeader(version), out).use {
        it.write(("<KeePassFile><Meta><Generator>test</Generator></Meta><Root><Group><UUID>" +
            "AAAAAAAAAAAAAAAAAAAAAQ==</UUID><Name>Root</Name></Group></Root></KeePassFile>").toByteArray())
    }
    return out.toByteArray()
}

/**
 * Gives every timestamp passed here the same instant, counted in seconds since the Unix epoch, so
 * values survive the whole-second encoding.
 */
fun times(seconds: Long) = Instant.fromEpochSeconds(seconds).let { TimeData(it, it, it, it) }

/**
 * Each call gets a random UUID. Password is marked protected, so encode runs it through the inner
 * stream cipher.
 */
fun entry(title: String, at: Long, password: String = "pw-$title") =
    Entry(UUID.randomUUID(), times(at), mapOf("Title" to EntryValue(title), "Password" to EntryValue(password, true)))

fun group(name: String, at: Long, vararg entries: Entry) =
    Group(UUID.randomUUID(), name, times(at), entries = entries.toList())

fun decodeFile(file: File, password: String) = file.inputStream().use { KeePassDatabase.decode(it, Credentials.from(password)) }

fun KeePassDatabase.writeTo(file: File) = file.outputStream().use { encode(it) }

/** Every entry title in the database, groups walked depth first. */
fun KeePassDatabase.titles(): Set<String> {
    // Throws NullPointerException for an entry without a Title field. Duplicate titles collapse
    // into one element of the set.
    fun walk(g: Group): List<String> = g.entries.map { it.fields["Title"]!!.content } + g.groups.flatMap(::walk)
    return walk(content.group).toSet()
}

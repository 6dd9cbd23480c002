/*
 * Drives Synchronizer end to end against the server process, with two devices enrolled under the
 * same user. The traces below read SyncResult by position. The first three numbers are pulled
 * entries, groups and deletions. The fifth to seventh are pushed entries, groups and deletions.
 * The eighth is the watermark, also returned as newLastSeq. Each scenario then checks the
 * resulting file contents or the persisted state.
 */
package dk.dravoto.deltasync.sync

import app.keemobile.kotpass.errors.CryptoError
import dk.dravoto.deltasync.Device
import dk.dravoto.deltasync.TestServer
import dk.dravoto.deltasync.decodeFile
import dk.dravoto.deltasync.entry
import dk.dravoto.deltasync.group
import dk.dravoto.deltasync.times
import dk.dravoto.deltasync.titles
import dk.dravoto.deltasync.writeTo
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SynchronizerTest {
    @Test fun twoDevicesEndWithEachOthersChanges() = TestServer("alice", "alice").use { server ->
        val a = Device(server, server.tokens[0], "a")
        val b = Device(server, server.tokens[1], "b")
        val id = a.api.createDatabase("Family").id
        val mail = group("Mail", 100, entry("one", 100), entry("two", 100))
        // Writes the Mail group straight into a's file, so a's first sync has two entries and one
        // group to push.
        decodeFile(a.file, "master").modifyContent { copy(group = group.copy(groups = listOf(mail))) }.writeTo(a.file)

        // A push-only run leaves the file untouched.
        val before = a.file.readBytes()
        // a pushes 2 entries and 1 group, and its watermark stays 0.
        assertEquals(SyncResult(0, 0, 0, 0, 2, 1, 0, 0), a.sync(id))
        assertArrayEquals(before, a.file.readBytes())

        // b starts at seq 0 and pulls the three rows a pushed (2 entries and 1 group), so its
        // watermark ends at 3.
        assertEquals(SyncResult(2, 1, 0, 0, 0, 0, 0, 3), b.sync(id))
        val pulled = decodeFile(b.file, "master")
        assertEquals(setOf("one", "two"), pulled.titles())
        assertEquals("Mail", pulled.content.group.groups.single().name)

        // b changes one, deletes two and adds three; a learns all of it.
        val one = mail.entries[0].copy(fields = mail.entries[0].fields + ("Title" to mail.entries[0].fields["Title"]!!.copy(content = "uno")), times = times(500))
        pulled.modifyContent {
            copy(
                group = group.copy(groups = listOf(group.groups[0].copy(entries = listOf(one, entry("three", 500))))),
                deletedObjects = listOf(app.keemobile.kotpass.models.DeletedObject(mail.entries[1].uuid, times(500).lastModificationTime!!)),
            )
        }.writeTo(b.file)
        // b pushes "uno" and "three" as 2 entries and "two" as 1 deletion. Its watermark stays 3,
        // although the server now holds rows up to seq 6.
        assertEquals(SyncResult(0, 0, 0, 0, 2, 0, 1, 3), b.sync(id))
        // a pulls seqs 4 to 6 (2 entries and 1 deletion), ending at watermark 6; the deletion
        // removes "two" from its file.
        assertEquals(SyncResult(2, 0, 1, 0, 0, 0, 0, 6), a.sync(id))
        assertEquals(setOf("uno", "three"), decodeFile(a.file, "master").titles())
        // Nothing new: the rows a pushed come back known, not pulled again.
        assertEquals(SyncResult(0, 0, 0, 0, 0, 0, 0, 6), b.sync(id))
    }

    @Test fun wrongPasswordChangesNeitherFileNorWatermark() = TestServer("alice").use { server ->
        val a = Device(server, server.tokens[0], "a")
        val id = a.api.createDatabase("x").id
        val before = a.file.readBytes()
        // The failed decode under the wrong password must leave the file bytes unchanged and the
        // persisted state at the default Persisted().
        assertThrows(CryptoError.InvalidKey::class.java) { a.sync(id, password = "wrong") }
        assertArrayEquals(before, a.file.readBytes())
        assertEquals(SyncStatePersistence.Persisted(), a.persistence.load(id))
    }

    @Test fun olderRemoteRowIsKeptLocalAndOldSchemaPullsAgain() = TestServer("alice", "alice").use { server ->
        val a = Device(server, server.tokens[0], "a")
        val b = Device(server, server.tokens[1], "b")
        val id = a.api.createDatabase("x").id
        val shared = entry("old", 100)
        decodeFile(a.file, "master").modifyContent { copy(group = group.copy(entries = listOf(shared))) }.writeTo(a.file)
        // b holds the same entry UUID with a modification time of 900, later than a's 100.
        decodeFile(b.file, "master").modifyContent { copy(group = group.copy(entries = listOf(shared.copy(times = times(900))))) }.writeTo(b.file)
        a.sync(id)
        val result = b.sync(id)
        // b pulls a's older row and keeps its own copy (pulledLocalKept 1), then pushes its newer
        // copy (pushedEntries 1).
        assertEquals(1 to 1, result.pulledLocalKept to result.pushedEntries)

        // A watermark saved under schema 0 is dropped: a pulls from the start again.
        a.persistence.save(id, SyncStatePersistence.Persisted(lastSeq = 5))
        // On the server, a's push took seq 1 and b's push of the same UUID replaced it with seq 2.
        // Pulling from the start therefore ends at 2, not at the saved 5.
        assertEquals(2L, a.sync(id).newLastSeq)
        // The rerun saves its state under the current schema, so later syncs keep the watermark.
        assertEquals(SyncStatePersistence.CURRENT_PULL_SCHEMA, a.persistence.load(id).pullSchema)
    }
}

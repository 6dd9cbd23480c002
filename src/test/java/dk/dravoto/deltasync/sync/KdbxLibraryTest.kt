/*
 * Round-trips databases through the kotpass API for both KDBX 3 and 4. It decodes an empty newKdbx
 * file, adds two groups holding three entries, then encodes and decodes again. It compares group
 * names and UUIDs, the titles, one whole entry and its protected Password flag, and checks that a
 * wrong password throws InvalidKey. The last test appends bytes to a KDBX 3 file and expects
 * KdbxDecoder to open it and report how many bytes it trimmed.
 */
package dk.dravoto.deltasync.sync

import app.keemobile.kotpass.database.Credentials
import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.database.decode
import app.keemobile.kotpass.database.encode
import app.keemobile.kotpass.errors.CryptoError
import dk.dravoto.deltasync.entry
import dk.dravoto.deltasync.group
import dk.dravoto.deltasync.newKdbx
import dk.dravoto.deltasync.titles
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class KdbxLibraryTest {
    private fun roundTrip(version: Int) {
        val creds = Credentials.from("secret")
        val empty = KeePassDatabase.decode(newKdbx("secret", version).inputStream(), creds)
        // modifyContent keeps the decoded header, so encode writes back the same version that
        // newKdbx created.
        val db = empty.modifyContent {
            copy(group = group.copy(groups = listOf(group("Mail", 100, entry("a", 100), entry("b", 200)), group("Bank", 300, entry("c", 300)))))
        }
        val bytes = ByteArrayOutputStream().also { db.encode(it) }.toByteArray()

        val again = KeePassDatabase.decode(bytes.inputStream(), creds)
        assertEquals(db.content.group.groups.map { it.name to it.uuid }, again.content.group.groups.map { it.name to it.uuid })
        assertEquals(setOf("a", "b", "c"), again.titles())
        val b = again.content.group.groups[0].entries[1]
        // The whole entry must compare equal after the trip; this holds because the fixtures use
        // whole-second times, and the writer keeps only seconds.
        assertEquals(db.content.group.groups[0].entries[1], b)
        assertEquals(true, b.fields["Password"]!!.isProtected)
        assertThrows(CryptoError.InvalidKey::class.java) { KeePassDatabase.decode(bytes.inputStream(), Credentials.from("wrong")) }
    }

    @Test fun kdbx4EncodesAndDecodesTheSameContent() = roundTrip(4)

    @Test fun kdbx3EncodesAndDecodesTheSameContent() = roundTrip(3)

    @Test fun kdbx3WithTrailingBytesOpensThroughKdbxDecoder() {
        // Eight bytes, each of value 7, are appended after the file; 8 is the count expected back.
        val bytes = newKdbx("secret", 3) + ByteArray(8) { 7 }
        assertEquals(8, KdbxDecoder.decode(bytes, Credentials.from("secret")).trimmedTrailingBytes)
        assertThrows(CryptoError.InvalidKey::class.java) { KdbxDecoder.decode(bytes, Credentials.from("wrong")) }
    }
}

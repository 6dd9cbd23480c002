/*
 * Checks the Session crypto binding. A sealed entry opens with the same key and database id,
 * whichever order the two constructor arguments are given in, but not with another key or id and
 * not as a group package. Generated device keypairs are non-empty and differ from one call to the
 * next.
 */
package dk.dravoto.deltasync.sync

import mobile.Mobile
import mobile.Session
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CryptoLibraryTest {
    @Test fun sessionsFromTheSameKeyAndPathShareTheKey() {
        val data = "entry".toByteArray()
        val sealed = Session("k1".toByteArray(), "db").encryptEntry(data)
        // This constructor takes the path first and the key second, yet opens what the key-first
        // Session sealed.
        assertArrayEquals(data, Session("db", "k1".toByteArray()).decryptEntry(sealed))
        assertThrows(Exception::class.java) { Session("k2".toByteArray(), "db").decryptEntry(sealed) }
        assertThrows(Exception::class.java) { Session("k1".toByteArray(), "other").decryptEntry(sealed) }
        // An entry package is no group package.
        assertThrows(Exception::class.java) { Session("k1".toByteArray(), "db").decryptGroup(sealed) }
    }

    @Test fun generatedKeypairsAreNewEachTime() {
        val a = Mobile.generateDeviceKeypair()
        val b = Mobile.generateDeviceKeypair()
        assertTrue(a.publicKey.isNotEmpty() && a.privateKey.isNotEmpty())
        assertFalse(a.publicKey.contentEquals(b.publicKey))
    }
}

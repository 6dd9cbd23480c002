/*
 * Exercises the API client against a real server process: enrollment, creating and listing
 * databases, pushes, paged pulls, sharing and removing a member. It also checks the refusal path,
 * where a refused request surfaces as an ApiException carrying the HTTP status and the server's
 * message. Each test starts its own server with one token per name and closes it through use.
 */
package dk.dravoto.deltasync.api

import dk.dravoto.deltasync.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest {
    @Test fun enrollsCreatesPushesPullsSharesAndUnshares() = TestServer("alice", "bob").use { server ->
        val alice = ApiClient(server.url).enroll(server.tokens[0], "phone", "AAEC").let { ApiClient(server.url, it.deviceToken) }
        // Bob is enrolled only so that the share below names an existing user; sharing with an
        // unknown name gives 404 in the second test.
        ApiClient(server.url).enroll(server.tokens[1], "laptop", "AwQF")
        val db = alice.createDatabase("Family")
        assertEquals(listOf(db), alice.listDatabases())

        alice.push(db.id, ApiClient.Push(listOf(ApiClient.Item("e1", "AQ==")), listOf(ApiClient.Item("g1", "Ag==")), emptyList()))
        // Pushes e1 a second time; the seq kept here is the one given to the newer e1 row.
        val seq = alice.push(db.id, ApiClient.Push(listOf(ApiClient.Item("e1", "Aw==")), emptyList(), emptyList())).seq
        // A row pushed again replaces the older one; paging keeps the total.
        val first = alice.pull(db.id, after = 0, limit = 1)
        assertEquals(listOf("group" to "g1"), first.rows.map { it.kind to it.uuid })
        assertEquals(2, first.total)
        assertTrue(first.hasMore)
        // Pulling after g1's seq with the default limit yields only the replacement e1 row,
        // holding the second payload and the seq from the second push.
        assertEquals(listOf(ApiClient.Row(seq, "entry", "e1", "Aw==")), alice.pull(db.id, first.rows.last().seq).rows)

        val bob = alice.share(db.id, "bob")
        assertEquals(16, bob.keyId.length)
        assertEquals(listOf(bob), alice.members(db.id))
        alice.removeMember(db.id, "bob")
        assertEquals(emptyList<ApiClient.Member>(), alice.members(db.id))
    }

    @Test fun refusalsCarryTheServersMessage() = TestServer("alice").use { server ->
        val bad = assertThrows(ApiException::class.java) { ApiClient(server.url, "wrong").listDatabases() }
        // Pairing status and message lets one assertion check both.
        assertEquals(401 to "invalid device token", bad.status to bad.message)
        val used = ApiClient(server.url).enroll(server.tokens[0], "phone", "AAEC")
        // A token enrolls only once; reusing it gets 403.
        val again = assertThrows(ApiException::class.java) { ApiClient(server.url).enroll(server.tokens[0], "phone", "AAEC") }
        assertEquals(403, again.status)
        val alice = ApiClient(server.url, used.deviceToken)
        val db = alice.createDatabase("x")
        assertEquals(404, assertThrows(ApiException::class.java) { alice.share(db.id, "nobody") }.status)
    }
}

/*
 * Exposes the server's JSON-over-HTTP endpoints as blocking methods that return small serializable
 * data classes. Each public method builds its URL under the base through url() and hands it to the
 * generic call(). call() encodes an optional body, adds a bearer header when a device token was
 * given, runs the request synchronously, and then does one of two things: it throws ApiException
 * with the server's error text, or it decodes the answer. The base URL, the OkHttpClient and one
 * lenient Json instance are shared by every call. enroll returns the token that later calls need,
 * so a second client is built with it.
 */
package dk.dravoto.deltasync.api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** A refusal from the DeltaSync server, carrying its message. */
class ApiException(val status: Int, message: String) : Exception(message)

/**
 * The DeltaSync server's HTTP API. Calls block: run them off the main thread. [deviceToken] is
 * needed by every call but [enroll].
 */
class ApiClient(
    serverUrl: String,
    private val deviceToken: String? = null,
    private val http: OkHttpClient = OkHttpClient(),
) {
    private val base: HttpUrl = serverUrl.trimEnd('/').toHttpUrl()

    @Serializable data class Enrollment(val deviceId: String, val deviceToken: String)
    @Serializable data class Database(val id: String, val name: String, val owned: Boolean)
    /**
     * The payload is Base64 text of a sealed package, which SyncEngine decodes and opens by kind.
     */
    @Serializable data class Row(val seq: Long, val kind: String, val uuid: String, val payload: String)
    /**
     * rows hold one page only; hasMore tells the caller to pull again from the highest seq it has
     * processed.
     */
    @Serializable data class Page(val rows: List<Row>, val total: Int, val hasMore: Boolean)
    @Serializable data class Item(val uuid: String, val payload: String)
    @Serializable data class Push(val entries: List<Item>, val groups: List<Item>, val deletions: List<Item>)
    @Serializable data class Pushed(val seq: Long)
    @Serializable data class Member(val username: String, val keyId: String)
    @Serializable private data class EnrollRequest(val token: String, val deviceName: String, val publicKey: String)
    @Serializable private data class NameRequest(val name: String)
    @Serializable private data class UsernameRequest(val username: String)
    /**
     * Shape of a failed response's JSON body, read only to build the ApiException message.
     */
    @Serializable private data class Error(val error: String)

    fun enroll(token: String, deviceName: String, publicKeyBase64: String): Enrollment =
        call("POST", url("v1", "enroll"), Enrollment.serializer(), EnrollRequest.serializer(), EnrollRequest(token, deviceName, publicKeyBase64))

    fun listDatabases(): List<Database> = call("GET", url("v1", "databases"), ListSerializer(Database.serializer()))

    fun createDatabase(name: String): Database =
        call("POST", url("v1", "databases"), Database.serializer(), NameRequest.serializer(), NameRequest(name))

    /** One page of the rows after sequence number [after]; [Page.total] counts all rows after it. */
    fun pull(databaseId: String, after: Long, limit: Int = 200): Page {
        /**
         * Query parameters go through the builder so their values are encoded, e.g. after=0,
         * limit=200 gives .../changes?after=0&limit=200.
         */
        val url = url("v1", "databases", databaseId, "changes").newBuilder()
            .addQueryParameter("after", after.toString()).addQueryParameter("limit", limit.toString()).build()
        return call("GET", url, Page.serializer())
    }

    fun push(databaseId: String, push: Push): Pushed =
        call("POST", url("v1", "databases", databaseId, "push"), Pushed.serializer(), Push.serializer(), push)

    fun members(databaseId: String): List<Member> =
        call("GET", url("v1", "databases", databaseId, "members"), ListSerializer(Member.serializer()))

    /** Shares the database with [username]; the answer holds that user's key id. */
    fun share(databaseId: String, username: String): Member =
        call("POST", url("v1", "databases", databaseId, "members"), Member.serializer(), UsernameRequest.serializer(), UsernameRequest(username))

    fun removeMember(databaseId: String, username: String) {
        // With String.serializer() as the answer, call() returns the raw text without parsing, so
        // an empty or non-JSON success body is accepted. addPathSegment percent-encodes the
        // username, so a slash in it does not split the path.
        call("DELETE", url("v1", "databases", databaseId, "members", username), String.serializer())
    }

    private fun url(vararg segments: String): HttpUrl =
        base.newBuilder().apply { segments.forEach { addPathSegment(it) } }.build()

    /**
     * String.serializer() only fills the body type parameter; with a null body nothing is encoded
     * and no body is sent.
     */
    private fun <T> call(method: String, url: HttpUrl, answer: KSerializer<T>): T =
        call(method, url, answer, String.serializer(), null)

    private fun <T, B> call(method: String, url: HttpUrl, answer: KSerializer<T>, bodyType: KSerializer<B>, body: B?): T {
        // OkHttp refuses a null body for POST and a body for GET, so every POST here passes one
        // and GET and DELETE pass none.
        val request = Request.Builder().url(url)
            .method(method, body?.let { json.encodeToString(bodyType, it).toRequestBody(JSON) })
            .apply { deviceToken?.let { header("Authorization", "Bearer $it") } }
            .build()
        // use closes the response even when the method throws.
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // runCatching lets a non-JSON error body, such as an HTML proxy page, fall back to
                // a message like "HTTP 502".
                val message = runCatching { json.decodeFromString(Error.serializer(), text).error }.getOrNull()
                throw ApiException(response.code, message ?: "HTTP ${response.code}")
            }
            @Suppress("UNCHECKED_CAST")
            return if (answer == String.serializer()) text as T else json.decodeFromString(answer, text)
        }
    }

    private companion object {
        val JSON = "application/json".toMediaType()
        /**
         * ignoreUnknownKeys lets answers carry fields these data classes do not declare without
         * failing decoding.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}

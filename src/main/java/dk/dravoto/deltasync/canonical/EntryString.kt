package dk.dravoto.deltasync.canonical

import kotlinx.serialization.Serializable

/**
 * A single string field inside a Canonical entry, with its protected flag.
 */
@Serializable
data class EntryString(
    val v: String,
    val `protected`: Boolean = false,
)

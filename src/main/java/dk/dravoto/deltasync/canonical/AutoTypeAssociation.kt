/*
 * Serializable pairing of a window string with a sequence; neither field has a default, so
 * decoding requires both.
 */
package dk.dravoto.deltasync.canonical

import kotlinx.serialization.Serializable

@Serializable
data class AutoTypeAssociation(
    val window: String,
    val sequence: String,
)

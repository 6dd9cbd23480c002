/*
 * Serializable auto-type settings whose fields all have defaults, so decoding tolerates missing
 * keys.
 */
package dk.dravoto.deltasync.canonical

import kotlinx.serialization.Serializable

@Serializable
data class AutoType(
    val enabled: Boolean = true,
    val obfuscation: Int = 0,
    val defaultSequence: String = "",
    val associations: List<AutoTypeAssociation> = emptyList(),
)

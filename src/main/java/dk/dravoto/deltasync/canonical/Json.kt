package dk.dravoto.deltasync.canonical

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/**
 * The canonical wire [Json] instance. snake_case field naming via [JsonNamingStrategy].
 *
 * `explicitNulls = false` omits null fields on encode. `encodeDefaults = true` also
 * writes fields that hold their default values. Unknown keys are ignored on decode.
 */
val CanonicalJson: Json = Json {
    namingStrategy = JsonNamingStrategy.SnakeCase
    // Defaulted fields like empty notes still appear on the wire, so every encoded group carries
    // the same key set.
    encodeDefaults = true
    explicitNulls = false
    // Decoding tolerates keys this model lacks, so newer payloads with extra fields still parse.
    ignoreUnknownKeys = true
}

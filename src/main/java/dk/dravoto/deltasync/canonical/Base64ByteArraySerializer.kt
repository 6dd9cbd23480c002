package dk.dravoto.deltasync.canonical

import java.util.Base64

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Stdlib `java.util.Base64` byte-array serializer for canonical-JSON I/O.
 *
 * Encoding produces standard padded Base64. Decoding accepts both padded
 * and unpadded inputs.
 */
object Base64ByteArraySerializer : KSerializer<ByteArray> {
    /**
     * STRING kind makes the bytes appear as one JSON string value.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Base64ByteArray", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: ByteArray) {
        // Two bytes become four characters ending in one '=' pad.
        encoder.encodeString(Base64.getEncoder().encodeToString(value))
    }

    /**
     * Throws IllegalArgumentException on characters outside the standard alphabet, including
     * URL-safe '-' and '_' and line breaks.
     */
    override fun deserialize(decoder: Decoder): ByteArray =
        Base64.getDecoder().decode(decoder.decodeString())
}

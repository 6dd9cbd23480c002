package dk.dravoto.deltasync.canonical

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/** A custom icon's image bytes, with its name and modification time where the database has them. */
@Serializable
data class CustomIcon(
    @Serializable(with = Base64ByteArraySerializer::class)
    val data: ByteArray,
    val name: String = "",
    @Serializable(with = InstantIso8601Serializer::class)
    val lastModified: Instant? = null,
) {
    // Arrays compare by reference by default, so the image is compared by content.
    override fun equals(other: Any?) =
        other is CustomIcon && data.contentEquals(other.data) && name == other.name && lastModified == other.lastModified

    override fun hashCode(): Int = (data.contentHashCode() * 31 + name.hashCode()) * 31 + lastModified.hashCode()
}

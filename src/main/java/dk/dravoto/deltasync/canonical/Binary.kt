package dk.dravoto.deltasync.canonical

import kotlinx.serialization.Serializable

/** An entry's attachment: its name, its bytes and whether it is kept protected in memory. */
@Serializable
data class Binary(
    val name: String,
    @Serializable(with = Base64ByteArraySerializer::class)
    val data: ByteArray,
    val `protected`: Boolean = false,
) {
    // Arrays compare by reference by default, so the bytes are compared by content.
    override fun equals(other: Any?) =
        other is Binary && name == other.name && data.contentEquals(other.data) && `protected` == other.`protected`

    override fun hashCode(): Int = (name.hashCode() * 31 + data.contentHashCode()) * 31 + `protected`.hashCode()
}

package dk.dravoto.deltasync.canonical

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/** One custom data value of an entry, with its modification time where the database has one. */
@Serializable
data class CustomDataItem(
    val value: String,
    @Serializable(with = InstantIso8601Serializer::class)
    val lastModified: Instant? = null,
)

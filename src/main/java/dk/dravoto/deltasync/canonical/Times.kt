package dk.dravoto.deltasync.canonical

import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable

/**
 * Canonical timestamps and usage data of an item.
 *
 * Every timestamp is serialized as an ISO 8601 string via
 * [InstantIso8601Serializer]. [expiresAt], [expires] and [usageCount] are
 * optional and fall back to their defaults when absent.
 */
@Serializable
public data class Times(
    @Serializable(with = InstantIso8601Serializer::class)
    val created: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val modified: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val accessed: Instant,
    @Serializable(with = InstantIso8601Serializer::class)
    val expiresAt: Instant? = null,
    val expires: Boolean = false,
    val usageCount: Int = 0,
    @Serializable(with = InstantIso8601Serializer::class)
    val locationChanged: Instant,
)

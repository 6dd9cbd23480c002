// Stand-in for the kotpass library, which no registry here serves: see README.md.
// The decoded database's content, as the sync engine's adapter reads and writes it.
package app.keemobile.kotpass.models

import java.util.UUID
import kotlinx.datetime.Instant

data class TimeData(
    val creationTime: Instant?,
    val lastModificationTime: Instant?,
    val lastAccessTime: Instant?,
    val locationChanged: Instant?,
    val expiryTime: Instant? = null,
    val expires: Boolean = false,
    val usageCount: Int = 0,
)

data class EntryValue(val content: String, val isProtected: Boolean = false)

/** An attachment, resolved from the database's binary pool. */
class BinaryData(val name: String, val content: ByteArray, val isProtected: Boolean = false)

class CustomIcon(val data: ByteArray, val name: String? = null, val lastModified: Instant? = null)

data class CustomDataValue(val value: String, val lastModified: Instant? = null)

data class AutoTypeData(
    val enabled: Boolean = true,
    val obfuscation: Int = 0,
    val defaultSequence: String = "",
    val associations: List<Pair<String, String>> = emptyList(),
)

data class Entry(
    val uuid: UUID,
    val times: TimeData?,
    val fields: Map<String, EntryValue> = emptyMap(),
    val binaries: List<BinaryData> = emptyList(),
    val tags: List<String> = emptyList(),
    val iconId: Int = 0,
    val customIconUuid: UUID? = null,
    val foregroundColor: String = "",
    val backgroundColor: String = "",
    val overrideUrl: String = "",
    val autoType: AutoTypeData? = null,
    val qualityCheck: Boolean? = null,
    val customData: Map<String, CustomDataValue> = emptyMap(),
    val previousParentGroup: UUID? = null,
    val history: List<Entry> = emptyList(),
)

data class Group(
    val uuid: UUID,
    val name: String,
    val times: TimeData?,
    val notes: String = "",
    val iconId: Int = 0,
    val customIconUuid: UUID? = null,
    val groups: List<Group> = emptyList(),
    val entries: List<Entry> = emptyList(),
)

data class DeletedObject(val id: UUID, val deletionTime: Instant)

data class Meta(val customIcons: Map<UUID, CustomIcon> = emptyMap())

data class DatabaseContent(val meta: Meta, val group: Group, val deletedObjects: List<DeletedObject> = emptyList())

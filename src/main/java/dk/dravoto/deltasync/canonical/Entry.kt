/*
 * Holds one entry as an immutable serializable record, whose history list recursively nests
 * earlier states as further Entry values.
 */
package dk.dravoto.deltasync.canonical

import kotlinx.serialization.Serializable

/**
 * Only v, uuid and times lack defaults, so decoding requires them; any other missing property
 * falls back to its empty, zero or null default.
 */
@Serializable
data class Entry(
    val v: Int,
    val uuid: String,
    val times: Times,
    val strings: Map<String, EntryString> = emptyMap(),
    val binaries: List<Binary> = emptyList(),
    val tags: List<String> = emptyList(),
    val iconId: Int = 0,
    val customIconUuid: String = "",
    val customIcon: CustomIcon? = null,
    val foregroundColor: String = "",
    val backgroundColor: String = "",
    val overrideUrl: String = "",
    val autotype: AutoType? = null,
    val qualityCheck: Boolean? = null,
    val customData: Map<String, CustomDataItem> = emptyMap(),
    val previousParentGroup: String = "",
    val parentGroup: String = "",
    val history: List<Entry> = emptyList(),
)

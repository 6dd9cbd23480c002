package dk.dravoto.deltasync.canonical

import kotlinx.serialization.Serializable

/** A folder. */
@Serializable
data class Group(
    val v: Int,
    val uuid: String,
    val name: String,
    val notes: String = "",
    val parentGroup: String = "",
    val iconId: Int = 0,
    val customIconUuid: String = "",
    /** Optional inline custom-icon payload; null when there is none. */
    val customIcon: CustomIcon? = null,
    val times: Times,
)

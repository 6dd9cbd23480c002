/*
 * Converts between a kotpass KeePassDatabase and the flat LocalState in both directions, with no
 * state of its own. read walks the group tree depth-first. It records each group and entry under
 * its uuid with the parent group's uuid, copies any custom icon inline from meta, and collects the
 * deletion records. applyToDatabase reverses this: it regroups the flat maps by parent, rebuilds
 * the tree below the existing root, writes inline icons back into meta and replaces the deleted
 * objects. Missing time data falls back to the modification time or, failing that, the epoch.
 */
package dk.dravoto.deltasync.sync

import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.models.AutoTypeData
import app.keemobile.kotpass.models.BinaryData
import app.keemobile.kotpass.models.CustomDataValue
import app.keemobile.kotpass.models.DeletedObject
import app.keemobile.kotpass.models.EntryValue
import app.keemobile.kotpass.models.TimeData
import dk.dravoto.deltasync.canonical.AutoType
import dk.dravoto.deltasync.canonical.AutoTypeAssociation
import dk.dravoto.deltasync.canonical.Binary
import dk.dravoto.deltasync.canonical.CustomDataItem
import dk.dravoto.deltasync.canonical.CustomIcon
import dk.dravoto.deltasync.canonical.Entry
import dk.dravoto.deltasync.canonical.EntryString
import dk.dravoto.deltasync.canonical.Group
import dk.dravoto.deltasync.canonical.Times
import java.util.UUID
import kotlinx.datetime.Instant
import app.keemobile.kotpass.models.CustomIcon as KdbxIcon
import app.keemobile.kotpass.models.Entry as KdbxEntry
import app.keemobile.kotpass.models.Group as KdbxGroup

/**
 * Maps a kotpass database to the canonical [LocalState] and back. The root group is the
 * database's own and is not synced: its children carry an empty parentGroup.
 */
object KotpassLocalStateAdapter {
    /**
     * Stamped into v of every group and entry that read produces.
     */
    private const val VERSION = 1
    private val EPOCH = Instant.fromEpochSeconds(0)

    fun read(database: KeePassDatabase): LocalState {
        val state = LocalState()
        val icons = database.content.meta.customIcons
        // Children of the root get parent ""; deeper ones get their group's uuid. For example,
        // with root → A → entry x, A has parent "" and x has A's uuid.
        fun walk(group: KdbxGroup, parent: String) {
            group.entries.forEach { state.entries[it.uuid.toString()] = it.toCanonical(parent, icons) }
            group.groups.forEach {
                state.groups[it.uuid.toString()] = it.toCanonical(parent, icons)
                walk(it, it.uuid.toString())
            }
        }
        walk(database.content.group, "")
        // Deleted objects are keyed by uuid, so a repeated uuid keeps the last deletion time.
        database.content.deletedObjects.forEach { state.deletions[it.id.toString()] = it.deletionTime }
        return state
    }

    fun applyToDatabase(state: LocalState, database: KeePassDatabase): KeePassDatabase {
        // Starts from the file's own icons, so icons no object references are kept; children() and
        // toKdbx add to this map as they go.
        val icons = database.content.meta.customIcons.toMutableMap()
        // An object whose parent group is gone lands in the root group.
        fun parentOf(parent: String) = if (parent in state.groups) parent else ""
        // Grouping once by parent makes each level of the recursion a single map lookup; only
        // groups reachable from the root through parentGroup links are placed in the tree.
        val groups = state.groups.values.groupBy { parentOf(it.parentGroup) }
        val entries = state.entries.values.groupBy { parentOf(it.parentGroup) }
        fun children(parent: String): List<KdbxGroup> = groups[parent].orEmpty().map { g ->
            g.customIcon?.let { icons[UUID.fromString(g.customIconUuid)] = it.toKdbx() }
            KdbxGroup(
                uuid = UUID.fromString(g.uuid),
                name = g.name,
                times = g.times.toKdbx(),
                notes = g.notes,
                iconId = g.iconId,
                customIconUuid = g.customIconUuid.toUuid(),
                groups = children(g.uuid),
                entries = entries[g.uuid].orEmpty().map { it.toKdbx(icons) },
            )
        }
        // copy keeps the root group's own uuid, name and times; only its child groups and entries
        // come from the state.
        val root = database.content.group.copy(groups = children(""), entries = entries[""].orEmpty().map { it.toKdbx(icons) })
        // modifyContent returns a new database, which the caller must keep and write; the argument
        // is left unchanged.
        return database.modifyContent {
            copy(
                meta = meta.copy(customIcons = icons),
                group = root,
                deletedObjects = state.deletions.map { (uuid, at) -> DeletedObject(UUID.fromString(uuid), at) },
            )
        }
    }

    /**
     * "" maps to null; any other string is parsed, and UUID.fromString throws on a malformed one.
     */
    private fun String.toUuid(): UUID? = takeIf { it.isNotEmpty() }?.let(UUID::fromString)

    private fun TimeData?.toCanonical(): Times {
        // With no TimeData at all, every time becomes the epoch, expires becomes false and
        // usageCount 0; a lone missing creation time becomes the modification time.
        val modified = this?.lastModificationTime ?: EPOCH
        return Times(
            created = this?.creationTime ?: modified,
            modified = modified,
            accessed = this?.lastAccessTime ?: modified,
            expiresAt = this?.expiryTime,
            expires = this?.expires ?: false,
            usageCount = this?.usageCount ?: 0,
            locationChanged = this?.locationChanged ?: modified,
        )
    }

    private fun Times.toKdbx() = TimeData(created, modified, accessed, locationChanged, expiresAt, expires, usageCount)

    private fun KdbxIcon.toCanonical() = CustomIcon(data, name.orEmpty(), lastModified)

    /**
     * An empty name becomes null again, so a null name survives the round trip through "".
     */
    private fun CustomIcon.toKdbx() = KdbxIcon(data, name.ifEmpty { null }, lastModified)

    /**
     * A uuid with no matching icon in meta keeps the uuid string but leaves customIcon null.
     */
    private fun KdbxGroup.toCanonical(parent: String, icons: Map<UUID, KdbxIcon>) = Group(
        v = VERSION,
        uuid = uuid.toString(),
        name = name,
        notes = notes,
        parentGroup = parent,
        iconId = iconId,
        customIconUuid = customIconUuid?.toString().orEmpty(),
        customIcon = customIconUuid?.let { icons[it] }?.toCanonical(),
        times = times.toCanonical(),
    )

    /**
     * History versions get parent "", since they are not placed in the tree, and each one maps its
     * own history recursively.
     */
    private fun KdbxEntry.toCanonical(parent: String, icons: Map<UUID, KdbxIcon>): Entry = Entry(
        v = VERSION,
        uuid = uuid.toString(),
        times = times.toCanonical(),
        strings = fields.mapValues { (_, value) -> EntryString(value.content, value.isProtected) },
        binaries = binaries.map { Binary(it.name, it.content, it.isProtected) },
        tags = tags,
        iconId = iconId,
        customIconUuid = customIconUuid?.toString().orEmpty(),
        customIcon = customIconUuid?.let { icons[it] }?.toCanonical(),
        foregroundColor = foregroundColor,
        backgroundColor = backgroundColor,
        overrideUrl = overrideUrl,
        autotype = autoType?.let { a ->
            AutoType(a.enabled, a.obfuscation, a.defaultSequence, a.associations.map { (w, s) -> AutoTypeAssociation(w, s) })
        },
        qualityCheck = qualityCheck,
        customData = customData.mapValues { (_, item) -> CustomDataItem(item.value, item.lastModified) },
        previousParentGroup = previousParentGroup?.toString().orEmpty(),
        parentGroup = parent,
        history = history.map { it.toCanonical("", icons) },
    )

    /**
     * Adds this entry's icon, and those of its history versions, to the shared icons map as a side
     * effect.
     */
    private fun Entry.toKdbx(icons: MutableMap<UUID, KdbxIcon>): KdbxEntry {
        customIcon?.let { icons[UUID.fromString(customIconUuid)] = it.toKdbx() }
        return KdbxEntry(
            uuid = UUID.fromString(uuid),
            times = times.toKdbx(),
            fields = strings.mapValues { (_, s) -> EntryValue(s.v, s.`protected`) },
            binaries = binaries.map { BinaryData(it.name, it.data, it.`protected`) },
            tags = tags,
            iconId = iconId,
            customIconUuid = customIconUuid.toUuid(),
            foregroundColor = foregroundColor,
            backgroundColor = backgroundColor,
            overrideUrl = overrideUrl,
            autoType = autotype?.let { a ->
                AutoTypeData(a.enabled, a.obfuscation, a.defaultSequence, a.associations.map { it.window to it.sequence })
            },
            qualityCheck = qualityCheck,
            customData = customData.mapValues { (_, item) -> CustomDataValue(item.value, item.lastModified) },
            previousParentGroup = previousParentGroup.toUuid(),
            history = history.map { it.toKdbx(icons) },
        )
    }
}

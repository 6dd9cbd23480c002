// Stand-in for the kotpass library, which no registry here serves: see README.md. The KDBX
// container (header, key derivation, ciphers, blocks, inner stream) is KeePassJava2's; this file
// maps the decrypted XML to the model in app.keemobile.kotpass.models and back.
package app.keemobile.kotpass.database

import app.keemobile.kotpass.cryptography.format.KdfProvider
import app.keemobile.kotpass.database.header.KdfParameters
import app.keemobile.kotpass.errors.CryptoError
import app.keemobile.kotpass.models.AutoTypeData
import app.keemobile.kotpass.models.BinaryData
import app.keemobile.kotpass.models.CustomDataValue
import app.keemobile.kotpass.models.CustomIcon
import app.keemobile.kotpass.models.DatabaseContent
import app.keemobile.kotpass.models.DeletedObject
import app.keemobile.kotpass.models.Entry
import app.keemobile.kotpass.models.EntryValue
import app.keemobile.kotpass.models.Group
import app.keemobile.kotpass.models.Meta
import app.keemobile.kotpass.models.TimeData
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.UUID
import java.util.zip.GZIPInputStream
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlinx.datetime.Instant
import okio.ByteString.Companion.toByteString
import org.linguafranca.pwdb.kdbx.KdbxCreds
import org.linguafranca.pwdb.kdbx.KdbxHeader
import org.linguafranca.pwdb.kdbx.KdbxSerializer
import org.linguafranca.pwdb.security.Aes
import org.w3c.dom.Document
import org.w3c.dom.Element

/** The master key of a database: a password. */
class Credentials private constructor(internal val key: KdbxCreds) {
    companion object {
        /**
         * This stub takes the passphrase as a plain String, whereas kotpass's Credentials.from
         * takes an EncryptedValue.
         */
        fun from(passphrase: String) = Credentials(KdbxCreds(passphrase.toByteArray()))
    }
}

/** A decoded database: its header and XML document are kept, so encode writes back what the model leaves out. */
class KeePassDatabase internal constructor(
    val credentials: Credentials,
    internal val header: KdbxHeader,
    internal val document: Document,
    val content: DatabaseContent,
) {
    fun modifyContent(block: DatabaseContent.() -> DatabaseContent) =
        KeePassDatabase(credentials, header, document, content.block())

    companion object
}

/** Routes AES-KDF through [kdf], remembering the last result so a second pass over the same header costs nothing. */
private class ProviderHeader(private val kdf: KdfProvider) : KdbxHeader() {
    private var last: Pair<List<Byte>, ByteArray>? = null

    override fun getTransformedKeyDigest(key: ByteArray): ByteArray {
        val dict = kdfParameters
        val params = when {
            version == 3 -> KdfParameters.Aes(transformRounds.toULong(), transformSeed.toByteString())
            dict.mustGet("\$UUID").asUuid() == Aes.getInstance().kdfUuid ->
                KdfParameters.Aes(dict.mustGet("R").asLong().toULong(), dict.mustGet("S").asByteArray().toByteString())
            else -> return super.getTransformedKeyDigest(key)
        }
        last?.let { (k, v) -> if (k == key.toList()) return v.copyOf() }
        return kdf.transformKey(params, key).also { last = key.toList() to it.copyOf() }
    }
}

fun KeePassDatabase.Companion.decode(
    inputStream: InputStream,
    credentials: Credentials,
    kdfProvider: KdfProvider = KdfProvider.Default,
): KeePassDatabase {
    val bytes = inputStream.readBytes()
    val header = ProviderHeader(kdfProvider)
    val document = try {
        val payload = ByteArrayInputStream(bytes)
        KdbxSerializer.readOuterHeader(payload, header)
        // A KDBX 3 payload is decrypted whole first, so bad padding or bytes after the blocks fail here.
        if (header.version == 3) header.createDecryptedStream(credentials.key.key, payload).readBytes()
        KdbxSerializer.createUnencryptedInputStream(credentials.key, header, ByteArrayInputStream(bytes)).use {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
        }
    } catch (e: CryptoError) {
        throw e
    } catch (e: Exception) {
        // This stub turns every failure other than a CryptoError, including a damaged header or
        // malformed XML, into CryptoError.InvalidKey, whereas kotpass reports such format problems
        // as FormatError.
        throw CryptoError.InvalidKey(e.message ?: "Wrong key or damaged file")
    }
    // Protected values are decrypted in document order, as the inner stream runs.
    val inner = header.innerStreamEncryptor
    for (value in protectedValues(document)) {
        value.textContent = String(inner.decrypt(Base64.getDecoder().decode(value.textContent)))
    }
    val pool: List<Pair<ByteArray, Boolean>> = if (header.version == 3) {
        document.documentElement.child("Meta")?.child("Binaries")?.children("Binary").orEmpty().map {
            val raw = Base64.getDecoder().decode(it.textContent.trim())
            (if (it.getAttribute("Compressed") == "True") GZIPInputStream(ByteArrayInputStream(raw)).readBytes() else raw) to false
        }
    } else {
        header.binaries.map { it.copyOfRange(1, it.size) to (it[0].toInt() and 1 != 0) }
    }
    val reader = XmlReader(pool)
    val root = document.documentElement.child("Root")!!
    val meta = document.documentElement.child("Meta")
    val content = DatabaseContent(
        meta = Meta(meta?.child("CustomIcons")?.children("Icon").orEmpty().associate {
            uuid(it.text("UUID"))!! to CustomIcon(
                Base64.getDecoder().decode(it.text("Data")),
                it.child("Name")?.textContent,
                it.child("LastModificationTime")?.let { t -> instant(t.textContent) },
            )
        }),
        group = reader.group(root.child("Group")!!),
        deletedObjects = root.child("DeletedObjects")?.children("DeletedObject").orEmpty().map {
            DeletedObject(uuid(it.text("UUID"))!!, instant(it.text("DeletionTime"))!!)
        },
    )
    return KeePassDatabase(credentials, header, document, content)
}

/** Writes the database as a KDBX file of its own version, cipher and KDF, with new seeds. */
fun KeePassDatabase.encode(outputStream: OutputStream) {
    val v3 = header.version == 3
    val out = KdbxHeader(if (v3) 3 else 4).apply {
        setCipherUuid(header.cipherUuid)
        setCipherAlgorithm(header.cipherAlgorithm)
        setCompressionFlags(header.compressionFlags.ordinal)
        if (v3) {
            setTransformSeed(header.transformSeed)
            setTransformRounds(header.transformRounds)
        } else {
            setKeyDerivationFunction(header.keyDerivationFunction)
            setKdfParameters(header.kdfParameters)
        }
    }
    val doc = document.cloneNode(true) as Document
    val writer = XmlWriter(doc, v3)
    val top = doc.documentElement
    val meta = top.child("Meta") ?: top.add("Meta")
    meta.replace("CustomIcons").let { icons ->
        content.meta.customIcons.forEach { (id, icon) ->
            icons.add("Icon").apply {
                add("UUID", uuidText(id))
                add("Data", Base64.getEncoder().encodeToString(icon.data))
                icon.name?.let { add("Name", it) }
                icon.lastModified?.let { add("LastModificationTime", writer.time(it)) }
            }
        }
    }
    val root = top.child("Root") ?: top.add("Root")
    root.child("Group")?.let { root.removeChild(it) }
    root.insertBefore(writer.group(content.group), root.firstChild)
    root.replace("DeletedObjects").let { list ->
        content.deletedObjects.forEach {
            list.add("DeletedObject").apply { add("UUID", uuidText(it.id)); add("DeletionTime", writer.time(it.deletionTime)) }
        }
    }
    if (v3) {
        meta.replace("Binaries").let { list ->
            writer.pool.forEachIndexed { i, b ->
                list.add("Binary", Base64.getEncoder().encodeToString(b.content)).setAttribute("ID", "$i")
            }
        }
    } else {
        meta.child("Binaries")?.let { meta.removeChild(it) }
        writer.pool.forEach { out.addBinary(byteArrayOf(if (it.isProtected) 1 else 0) + it.content) }
    }
    val inner = out.innerStreamEncryptor
    for (value in protectedValues(doc)) {
        value.textContent = Base64.getEncoder().encodeToString(inner.encrypt(value.textContent.toByteArray()))
    }
    val stream = KdbxSerializer.createEncryptedOutputStream(credentials.key, out, outputStream)
    if (v3) meta.replace("HeaderHash").textContent = Base64.getEncoder().encodeToString(out.headerHash)
    TransformerFactory.newInstance().newTransformer().transform(DOMSource(doc), StreamResult(stream))
    stream.close()
}

private fun protectedValues(doc: Document): List<Element> {
    val nodes = doc.getElementsByTagName("Value")
    return (0 until nodes.length).map { nodes.item(it) as Element }.filter { it.getAttribute("Protected") == "True" }
}

private fun Element.children(name: String): List<Element> {
    val nodes = childNodes
    return (0 until nodes.length).mapNotNull { nodes.item(it) as? Element }.filter { it.tagName == name }
}

private fun Element.child(name: String): Element? = children(name).firstOrNull()

private fun Element.text(name: String): String = child(name)?.textContent ?: ""

private fun Element.add(name: String, text: String? = null): Element =
    ownerDocument.createElement(name).also { if (text != null) it.textContent = text; appendChild(it) }

/** Replaces the child [name] with an empty one in the same place. */
private fun Element.replace(name: String): Element {
    val fresh = ownerDocument.createElement(name)
    child(name)?.let { replaceChild(fresh, it) } ?: appendChild(fresh)
    return fresh
}

private const val SECONDS_TO_EPOCH = 62_135_596_800L

private fun instant(text: String): Instant? = when {
    text.isBlank() -> null
    text.contains('-') -> Instant.parse(text)
    else -> Instant.fromEpochSeconds(
        ByteBuffer.wrap(Base64.getDecoder().decode(text)).order(ByteOrder.LITTLE_ENDIAN).long - SECONDS_TO_EPOCH,
    )
}

private fun uuid(text: String): UUID? {
    if (text.isBlank()) return null
    val b = ByteBuffer.wrap(Base64.getDecoder().decode(text))
    return UUID(b.long, b.long)
}

private fun uuidText(id: UUID): String =
    Base64.getEncoder().encodeToString(ByteBuffer.allocate(16).putLong(id.mostSignificantBits).putLong(id.leastSignificantBits).array())

private class XmlReader(private val pool: List<Pair<ByteArray, Boolean>>) {
    fun times(e: Element?) = e?.let {
        TimeData(
            creationTime = instant(it.text("CreationTime")),
            lastModificationTime = instant(it.text("LastModificationTime")),
            lastAccessTime = instant(it.text("LastAccessTime")),
            locationChanged = instant(it.text("LocationChanged")),
            expiryTime = instant(it.text("ExpiryTime")),
            expires = it.text("Expires") == "True",
            usageCount = it.text("UsageCount").toIntOrNull() ?: 0,
        )
    }

    fun customData(e: Element?) = e?.children("Item").orEmpty().associate {
        it.text("Key") to CustomDataValue(it.text("Value"), it.child("LastModificationTime")?.let { t -> instant(t.textContent) })
    }

    fun entry(e: Element): Entry = Entry(
        uuid = uuid(e.text("UUID"))!!,
        times = times(e.child("Times")),
        fields = e.children("String").associate {
            it.text("Key") to EntryValue(it.text("Value"), it.child("Value")?.getAttribute("Protected") == "True")
        },
        binaries = e.children("Binary").mapNotNull {
            val (data, protected) = pool.getOrNull(it.child("Value")?.getAttribute("Ref")?.toIntOrNull() ?: -1) ?: return@mapNotNull null
            BinaryData(it.text("Key"), data, protected)
        },
        tags = e.text("Tags").split(';', ',').map { it.trim() }.filter { it.isNotEmpty() },
        iconId = e.text("IconID").toIntOrNull() ?: 0,
        customIconUuid = uuid(e.text("CustomIconUUID")),
        foregroundColor = e.text("ForegroundColor"),
        backgroundColor = e.text("BackgroundColor"),
        overrideUrl = e.text("OverrideURL"),
        autoType = e.child("AutoType")?.let { a ->
            AutoTypeData(
                enabled = a.text("Enabled") != "False",
                obfuscation = a.text("DataTransferObfuscation").toIntOrNull() ?: 0,
                defaultSequence = a.text("DefaultSequence"),
                associations = a.children("Association").map { it.text("Window") to it.text("KeystrokeSequence") },
            )
        },
        qualityCheck = e.child("QualityCheck")?.let { it.textContent == "True" },
        customData = customData(e.child("CustomData")),
        previousParentGroup = uuid(e.text("PreviousParentGroup")),
        history = e.child("History")?.children("Entry").orEmpty().map { entry(it) },
    )

    fun group(e: Element): Group = Group(
        uuid = uuid(e.text("UUID"))!!,
        name = e.text("Name"),
        times = times(e.child("Times")),
        notes = e.text("Notes"),
        iconId = e.text("IconID").toIntOrNull() ?: 0,
        customIconUuid = uuid(e.text("CustomIconUUID")),
        groups = e.children("Group").map { group(it) },
        entries = e.children("Entry").map { entry(it) },
    )
}

private class XmlWriter(private val doc: Document, private val v3: Boolean) {
    val pool = mutableListOf<BinaryData>()

    fun time(t: Instant): String = if (v3) {
        Instant.fromEpochSeconds(t.epochSeconds).toString()
    } else {
        Base64.getEncoder().encodeToString(
            ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(t.epochSeconds + SECONDS_TO_EPOCH).array(),
        )
    }

    private fun Element.bool(name: String, value: Boolean) = add(name, if (value) "True" else "False")

    private fun Element.times(t: TimeData?) {
        if (t == null) return
        add("Times").apply {
            t.creationTime?.let { add("CreationTime", time(it)) }
            t.lastModificationTime?.let { add("LastModificationTime", time(it)) }
            t.lastAccessTime?.let { add("LastAccessTime", time(it)) }
            t.expiryTime?.let { add("ExpiryTime", time(it)) }
            bool("Expires", t.expires)
            add("UsageCount", "${t.usageCount}")
            t.locationChanged?.let { add("LocationChanged", time(it)) }
        }
    }

    fun entry(entry: Entry, inHistory: Boolean = false): Element = doc.createElement("Entry").apply {
        add("UUID", uuidText(entry.uuid))
        add("IconID", "${entry.iconId}")
        entry.customIconUuid?.let { add("CustomIconUUID", uuidText(it)) }
        add("ForegroundColor", entry.foregroundColor)
        add("BackgroundColor", entry.backgroundColor)
        add("OverrideURL", entry.overrideUrl)
        entry.qualityCheck?.let { bool("QualityCheck", it) }
        add("Tags", entry.tags.joinToString(";"))
        entry.previousParentGroup?.let { add("PreviousParentGroup", uuidText(it)) }
        times(entry.times)
        entry.fields.forEach { (key, value) ->
            add("String").apply {
                add("Key", key)
                add("Value", value.content).apply { if (value.isProtected) setAttribute("Protected", "True") }
            }
        }
        entry.binaries.forEach { binary ->
            add("Binary").apply {
                add("Key", binary.name)
                add("Value").setAttribute("Ref", "${pool.size}")
                pool += binary
            }
        }
        entry.autoType?.let { auto ->
            add("AutoType").apply {
                bool("Enabled", auto.enabled)
                add("DataTransferObfuscation", "${auto.obfuscation}")
                if (auto.defaultSequence.isNotEmpty()) add("DefaultSequence", auto.defaultSequence)
                auto.associations.forEach { (window, sequence) ->
                    add("Association").apply { add("Window", window); add("KeystrokeSequence", sequence) }
                }
            }
        }
        if (entry.customData.isNotEmpty()) add("CustomData").apply {
            entry.customData.forEach { (key, item) ->
                add("Item").apply {
                    add("Key", key)
                    add("Value", item.value)
                    item.lastModified?.let { add("LastModificationTime", time(it)) }
                }
            }
        }
        if (!inHistory) add("History").apply { entry.history.forEach { appendChild(entry(it, true)) } }
    }

    /**
     * This stub writes a group's UUID, Name, Notes, IconID, CustomIconUUID, Times, entries and
     * subgroups only. Because encode rebuilds the root Group element from the model, a group's
     * IsExpanded, EnableAutoType, EnableSearching, DefaultAutoTypeSequence, LastTopVisibleEntry,
     * Tags and CustomData are lost, whereas kotpass's Group model carries them.
     */
    fun group(group: Group): Element = doc.createElement("Group").apply {
        add("UUID", uuidText(group.uuid))
        add("Name", group.name)
        add("Notes", group.notes)
        add("IconID", "${group.iconId}")
        group.customIconUuid?.let { add("CustomIconUUID", uuidText(it)) }
        times(group.times)
        group.entries.forEach { appendChild(entry(it)) }
        group.groups.forEach { appendChild(group(it)) }
    }
}

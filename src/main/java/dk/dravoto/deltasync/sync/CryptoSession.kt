package dk.dravoto.deltasync.sync

/**
 * Seals and opens one database's entries and groups; mobile.Session, from the Go library,
 * implements it. A wrong key or tampered package throws.
 */
interface CryptoSession {
    @Throws(Exception::class)
    fun encryptEntry(data: ByteArray): ByteArray

    @Throws(Exception::class)
    fun encryptGroup(data: ByteArray): ByteArray

    @Throws(Exception::class)
    fun decryptEntry(pkg: ByteArray): ByteArray

    @Throws(Exception::class)
    fun decryptGroup(pkg: ByteArray): ByteArray
}

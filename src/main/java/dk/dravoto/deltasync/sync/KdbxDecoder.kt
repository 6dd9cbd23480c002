/*
 * Decodes KDBX blobs through KotPass, with a retry path for KDBX 3.x. The first decode runs with a
 * caching AES-KDF provider, so the derived key is known afterwards. If KotPass then reports a
 * wrong key, kdbx3End uses that key to decrypt the payload and walk its hashed blocks to their
 * real end. Anything past that point is cut off, and the second decode reuses the cached key
 * instead of repeating the rounds.
 */
package dk.dravoto.deltasync.sync

import app.keemobile.kotpass.cryptography.format.KdfProvider
import app.keemobile.kotpass.database.Credentials
import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.database.decode
import app.keemobile.kotpass.database.header.KdfParameters
import app.keemobile.kotpass.errors.CryptoError
import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Decodes a KDBX blob through KotPass and, for KDBX 3.x, tolerates trailing bytes after the end of the
 * encrypted data blocks: when the first decode fails with [CryptoError.InvalidKey], the end of the data blocks
 * is located with the derived key, the trailer is stripped and the blob is decoded again.
 */
internal object KdbxDecoder {

    /** Result of a [decode]; [trimmedTrailingBytes] is > 0 only when a trailer was stripped. */
    data class Decoded(val db: KeePassDatabase, val trimmedTrailingBytes: Int)

    /** Fast path through KotPass; strip a KDBX3 trailer and re-decode if any bytes trail the data blocks. */
    fun decode(bytes: ByteArray, credentials: Credentials): Decoded {
        /**
         * majorVersion gives -1 for inputs under 12 bytes, so those also go straight to KotPass.
         */
        if (majorVersion(bytes) != 3) {
            // Anything but KDBX3 goes straight to KotPass.
            return Decoded(KeePassDatabase.decode(ByteArrayInputStream(bytes), credentials), 0)
        }
        // Cache the (expensive) key derivation so the trailer-stripped re-decode reuses it instead of re-deriving.
        val kdf = AesKdfOnce()
        try {
            return Decoded(KeePassDatabase.decode(ByteArrayInputStream(bytes), credentials, kdfProvider = kdf), 0)
        } catch (e: CryptoError.InvalidKey) {
            // If the failure came before any key was derived, there is nothing to locate the block
            // end with, so the original error stands.
            val keyUsed = kdf.last ?: throw e
            val cut = kdbx3End(bytes, keyUsed) ?: throw e
            // A cut at or past the end means no trailer exists, so the wrong-key error is genuine.
            if (cut >= bytes.size) throw e
            val stripped = bytes.copyOf(cut)
            // Same parameters and composite key hit the cache; e.g. a 1000-byte blob cut at 992
            // reports 8 trimmed bytes.
            return Decoded(KeePassDatabase.decode(ByteArrayInputStream(stripped), credentials, kdfProvider = kdf), bytes.size - cut)
        }
    }

    /**
     * Reads bytes 10 and 11 as a little-endian short, after the two 4-byte signatures and the
     * minor version.
     */
    private fun majorVersion(b: ByteArray): Int =
        if (b.size < 12) -1
        else ByteBuffer.wrap(b, 10, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt()

    /**
     * Compared byte for byte with header field 2; any other value makes kdbx3End return null.
     */
    private val AesCipherId = byteArrayOf(
        0x31, 0xC1.toByte(), 0xF2.toByte(), 0xE6.toByte(), 0xBF.toByte(), 0x71, 0x43, 0x50,
        0xBE.toByte(), 0x58, 0x05, 0x21, 0x6A, 0xFC.toByte(), 0x5A, 0xFF.toByte(),
    )

    /**
     * Parses a KDBX3 header in [bytes], decrypts the payload with [transformedKey] and walks the hashed data
     * blocks up to the terminating empty block. Returns the absolute index right after the block padding, or null
     * if [bytes] is not an AES-encrypted KDBX3 file whose start bytes and padding check out with this key.
     * Everything past that index is a trailer.
     */
    internal fun kdbx3End(bytes: ByteArray, transformedKey: ByteArray): Int? = runCatching {
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // skip the two 4-byte signatures, then minor and major version
        buf.position(8)
        buf.short
        if (buf.short.toInt() != 3) return@runCatching null
        var cipherId: ByteArray? = null; var encIv: ByteArray? = null; var streamIv: ByteArray? = null; var hash: ByteArray? = null
        while (true) {
            val id = buf.get().toInt()
            // Length is read as unsigned 16-bit; a header that runs out of bytes throws, which
            // runCatching turns into null.
            val len = buf.short.toInt() and 0xFFFF
            val data = ByteArray(len).also { buf.get(it) }
            // The end field's data is read first, so the position lands right after the header.
            if (id == 0) break
            // A repeated field id keeps its last value.
            when (id) { 2 -> cipherId = data; 4 -> encIv = data; 7 -> streamIv = data; 9 -> hash = data }
        }
        // contentEquals against a null cipherId is false, so a missing field 2 also gives null.
        if (!AesCipherId.contentEquals(cipherId) || encIv == null || streamIv == null || hash == null) return@runCatching null

        val headerEnd = buf.position()
        // Only whole AES blocks are decrypted; the trailing bytes need not be block-aligned.
        val aligned = (bytes.size - headerEnd) / 16 * 16

        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(encIv)
        // The AES key is SHA-256 over field 4 followed by transformedKey.
        val key = digest.digest(transformedKey)
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(streamIv))
        val plain = cipher.doFinal(bytes, headerEnd, aligned)

        // Start bytes must match; the block walk and padding check below validate further.
        val startLen = hash.size
        // copyOf pads with zeros when the plaintext is shorter than the start bytes, so a
        // too-short payload fails here.
        if (!plain.copyOf(startLen).contentEquals(hash)) return@runCatching null

        // Walk the hashed blocks: index (4), hash (32), size (4), data.
        val p = ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN)
        p.position(startLen)
        while (true) {
            // Reading or seeking past the plaintext throws, which ends in null rather than a cut
            // point.
            p.int                       // block index (discarded)
            p.position(p.position() + 32) // block hash (32) (discarded)
            val size = p.int
            if (size == 0) break        // empty block: end of data blocks
            if (size < 0) return@runCatching null
            p.position(p.position() + size)
        }
        val blocksEnd = p.position()
        // CBC padding up to the next 16-byte boundary (a full block when already aligned);
        // every pad byte holds the pad length.
        val rem = blocksEnd % 16
        // E.g. blocksEnd 100 gives 112 with twelve pad bytes of 12; blocksEnd 96 also gives 112,
        // with sixteen pad bytes of 16.
        val blocksEndAligned = blocksEnd + (16 - rem)
        // The padding must lie inside the decrypted, block-aligned region.
        if (blocksEndAligned > aligned) return@runCatching null
        for (i in blocksEnd until blocksEndAligned) if (plain[i].toInt() != (blocksEndAligned - blocksEnd)) return@runCatching null

        // Adds headerEnd back, so the cut point indexes the original bytes, not the plaintext.
        headerEnd + blocksEndAligned   // cut point: absolute end of the data blocks
    }.getOrNull()

    /**
     * AES-KDF provider that remembers its last result, so a decode with the same KDF parameters and composite
     * key reuses the derived key instead of running the rounds again.
     */
    private class AesKdfOnce : KdfProvider {
        // Read by decode after a failed attempt, to find the data-block end.
        var last: ByteArray? = null
        private var lastFor: Pair<KdfParameters, List<Byte>>? = null
        override fun transformKey(kdfParameters: KdfParameters, compositeKey: ByteArray): ByteArray {
            require(kdfParameters is KdfParameters.Aes) { "KDBX 3.x uses AES-KDF only" }
            // The composite key becomes a List so the pair compares its content, not the array's
            // identity.
            val sig = kdfParameters to compositeKey.toList()
            // Returns a copy, so a caller that alters the result leaves the cache intact.
            last?.let { if (lastFor == sig) return it.copyOf() }
            val key = compositeKey.copyOf()
            try {
                val cipher = Cipher.getInstance("AES/ECB/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(kdfParameters.seed.toByteArray(), "AES"))
                var rounds = kdfParameters.rounds
                while (rounds > 0uL) {
                    // Each round encrypts the first and second 16-byte halves of key in place;
                    // zero rounds skips the loop.
                    cipher.update(key, 0, 16, key, 0)
                    cipher.update(key, 16, 16, key, 16)
                    rounds--
                }
            } catch (e: GeneralSecurityException) {
                // Mapped to InvalidKey, so decode handles it like a wrong key and, with no cached
                // key yet, rethrows it.
                throw CryptoError.InvalidKey("Wrong KDF seed used for decryption.")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            val transformed = digest.digest(key)
            // Wipes the working copy of the composite key once it has been hashed.
            key.fill(0)
            // The cache holds its own copy, separate from the array handed back.
            last = transformed.copyOf()
            lastFor = sig
            return transformed
        }
    }
}

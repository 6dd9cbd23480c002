/*
 * Holds a keypair as two byte arrays and overrides equality, hashing and printing so they compare
 * and show array contents rather than array identities.
 */
package dk.dravoto.deltasync.sync

/** A keypair held as raw public and private key bytes. */
data class GoKeypair(val publicKey: ByteArray, val privateKey: ByteArray) {
    override fun equals(other: Any?) =
        other is GoKeypair && publicKey.contentEquals(other.publicKey) && privateKey.contentEquals(other.privateKey)

    override fun hashCode(): Int = 31 * publicKey.contentHashCode() + privateKey.contentHashCode()
    override fun toString(): String =
        "GoKeypair(publicKey=${publicKey.contentToString()}, privateKey=${privateKey.contentToString()})"
}

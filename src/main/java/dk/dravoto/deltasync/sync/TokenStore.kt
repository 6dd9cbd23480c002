/*
 * Holds one device's server URL, id, token and private key, saved together and read back as a
 * single nullable Credentials value.
 */
package dk.dravoto.deltasync.sync

/**
 * Stores the device's server URL, device id, device token and device private key.
 */
interface TokenStore {
    fun load(): Credentials?
    fun save(serverUrl: String, deviceId: String, deviceToken: String, devicePrivateKey: ByteArray)
    fun clear()

    data class Credentials(
        val serverUrl: String,
        val deviceId: String,
        val deviceToken: String,
        val devicePrivateKey: ByteArray,
    ) {
        // Arrays in a data class compare by reference, so the private key is compared by content
        // here.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Credentials) return false
            return serverUrl == other.serverUrl &&
                deviceId == other.deviceId &&
                deviceToken == other.deviceToken &&
                devicePrivateKey.contentEquals(other.devicePrivateKey)
        }

        override fun hashCode(): Int {
            // Uses the content hash of the key, so equal Credentials give equal hashes.
            return ((serverUrl.hashCode() * 31 + deviceId.hashCode()) * 31 + deviceToken.hashCode()) * 31 +
                devicePrivateKey.contentHashCode()
        }
    }
}

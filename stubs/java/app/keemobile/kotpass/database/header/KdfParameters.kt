// Stand-in for the kotpass library, which no registry here serves: see README.md.
package app.keemobile.kotpass.database.header

import okio.ByteString

/** Key derivation parameters read from a KDBX header; only AES-KDF is handed to a KdfProvider. */
sealed class KdfParameters {
    data class Aes(val rounds: ULong, val seed: ByteString) : KdfParameters()
}

// Stand-in for the kotpass library, which no registry here serves: see README.md.
package app.keemobile.kotpass.cryptography.format

import app.keemobile.kotpass.database.header.KdfParameters
import org.linguafranca.pwdb.security.Aes

/** Turns the composite key into the transformed key; the default runs AES-KDF's rounds. */
fun interface KdfProvider {
    fun transformKey(kdfParameters: KdfParameters, compositeKey: ByteArray): ByteArray

    companion object {
        val Default = KdfProvider { params, key ->
            params as KdfParameters.Aes
            Aes.getTransformedKey(key, params.seed.toByteArray(), params.rounds.toLong())
        }
    }
}

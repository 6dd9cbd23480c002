// Stand-in for the kotpass library, which no registry here serves: see README.md.
package app.keemobile.kotpass.errors

/** A KDBX file that can't be opened: a wrong key or damaged data. */
sealed class CryptoError(message: String) : Exception(message) {
    class InvalidKey(message: String) : CryptoError(message)
}

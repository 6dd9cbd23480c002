/*
 * Single-method callback that a lambda can implement to receive each SyncProgressEvent.
 */
package dk.dravoto.deltasync.sync

fun interface SyncProgressListener {
    fun onProgress(event: SyncProgressEvent)
}

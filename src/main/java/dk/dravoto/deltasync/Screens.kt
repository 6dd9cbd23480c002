/*
 * What the screens share: a message line that hides when empty, and work run off the main thread
 * with a progress view shown until its outcome is back on the main thread.
 */
package dk.dravoto.deltasync

import android.app.Activity
import android.view.View
import android.widget.TextView
import kotlin.concurrent.thread

/** Shows [message], or hides the view for null. */
internal fun TextView.showMessage(message: String?) {
    text = message
    visibility = if (message == null) View.GONE else View.VISIBLE
}

/** Runs [work] off the main thread with [progress] shown, then hands its outcome to [done] on the main thread. */
internal fun <T> Activity.inBackground(progress: View, work: () -> T, done: (Result<T>) -> Unit) {
    progress.visibility = View.VISIBLE
    thread {
        val outcome = runCatching(work)
        runOnUiThread {
            progress.visibility = View.GONE
            done(outcome)
        }
    }
}

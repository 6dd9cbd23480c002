// Stand-in for the device's camera QR scanner (a device, not rebuilt here): see README.md. It shows
// the scan prompt with a text field and hands the text entered there on as the scanned code's text.
package dk.dravoto.deltasync.scan

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import dk.dravoto.deltasync.R

object QrScanner {
    fun scan(activity: Activity, onScanned: (String) -> Unit) {
        val input = EditText(activity)
        AlertDialog.Builder(activity)
            .setTitle(R.string.enroll_scan_prompt)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> onScanned(input.text.toString()) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}

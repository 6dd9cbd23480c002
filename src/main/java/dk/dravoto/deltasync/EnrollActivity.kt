/*
 * Enrolls this device with a DeltaSync server: server URL, enrollment token and device name, typed
 * or scanned from an enrollment code (deltasync://enroll?server=URL&token=TOKEN); a new device
 * keypair from the Go library; the credentials saved in the TokenStore.
 */
package dk.dravoto.deltasync

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import dk.dravoto.deltasync.api.ApiClient
import dk.dravoto.deltasync.api.ApiException
import dk.dravoto.deltasync.databinding.ActivityEnrollBinding
import dk.dravoto.deltasync.persistence.PrefsTokenStore
import dk.dravoto.deltasync.scan.QrScanner
import dk.dravoto.deltasync.sync.GoKeypair

/**
 * Collects the server URL, enrollment token and device name, typed or filled in from a scanned
 * code. It then generates a keypair and registers the public key with the server off the main
 * thread. The returned device id and token are saved together with the private key, and the screen
 * closes on success.
 */
class EnrollActivity : AppCompatActivity() {
    private lateinit var binding: ActivityEnrollBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEnrollBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.enroll_title)
        // The device name defaults to the phone's model only when the field is empty.
        if (binding.deviceNameInput.text.isNullOrEmpty()) binding.deviceNameInput.setText(Build.MODEL)
        binding.serverUrlInput.doAfterTextChanged { text ->
            binding.serverUrlLayout.helperText =
                if (text.toString().trim().startsWith("http://")) getString(R.string.enroll_warning_cleartext) else null
        }
        binding.enrollScanButton.setOnClickListener {
            // Scanning starts at once only with camera permission. Otherwise the request's answer
            // arrives in onRequestPermissionsResult under CAMERA_REQUEST.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                scan()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_REQUEST)
            }
        }
        binding.enrollSubmitButton.setOnClickListener { enroll() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != CAMERA_REQUEST) return
        // An empty result, as when the request is cancelled, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) scan()
        else showError(getString(R.string.enroll_error_camera_denied))
    }

    private fun scan() = QrScanner.scan(this) { text ->
        val code = Uri.parse(text.trim())
        val server = code.takeIf { it.scheme == "deltasync" && it.host == "enroll" }?.getQueryParameter("server")
        val token = code.takeIf { server != null }?.getQueryParameter("token")
        // If either value is missing or empty, the inputs keep what they had and only the
        // invalid-code message shows.
        if (server.isNullOrEmpty() || token.isNullOrEmpty()) return@scan showError(getString(R.string.enroll_scan_invalid))
        binding.serverUrlInput.setText(server)
        binding.tokenInput.setText(token)
        // The message line also serves to confirm that the fields were filled in.
        showError(getString(R.string.enroll_scan_filled))
    }

    private fun enroll() {
        val url = binding.serverUrlInput.text.toString().trim()
        val token = binding.tokenInput.text.toString().trim()
        val name = binding.deviceNameInput.text.toString().trim()
        if (url.isEmpty() || token.isEmpty() || name.isEmpty()) return showError(getString(R.string.enroll_error_required_fields))
        // Checks run in order: required fields first, then the scheme, each stopping at its first
        // message.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return showError(getString(R.string.enroll_error_url_scheme))
        showError(null)
        // The button stays disabled while the request runs, so a second enrollment can't start;
        // the callback re-enables it on either outcome.
        binding.enrollSubmitButton.isEnabled = false
        inBackground(binding.enrollProgress, {
            val generated = mobile.Mobile.generateDeviceKeypair()
            val keypair = GoKeypair(generated.publicKey, generated.privateKey)
            // NO_WRAP gives the Base64 public key as one line with no line breaks.
            val enrollment = ApiClient(url).enroll(token, name, Base64.encodeToString(keypair.publicKey, Base64.NO_WRAP))
            // Credentials are saved only after the server accepts the enrollment; if generation or
            // the request throws, nothing is stored.
            PrefsTokenStore(this).save(url, enrollment.deviceId, enrollment.deviceToken, keypair.privateKey)
        }) { outcome ->
            binding.enrollSubmitButton.isEnabled = true
            // Server errors show the server's message; other failures show their message, or
            // toString when it is null.
            outcome.onSuccess { finish() }.onFailure { e ->
                showError(
                    if (e is ApiException) getString(R.string.enroll_error_server_format, e.message)
                    else getString(R.string.enroll_error_generic_format, e.message ?: e.toString()),
                )
            }
        }
    }

    private fun showError(message: String?) = binding.enrollError.showMessage(message)

    companion object {
        private const val CAMERA_REQUEST = 1
    }
}

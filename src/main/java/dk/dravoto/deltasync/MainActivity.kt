/*
 * The main screen: the device's status, fingerprint and last sync; buttons to Enroll, Setup,
 * Share and the backups, shown by state; Sync now, auto sync and unenroll.
 */
package dk.dravoto.deltasync

import android.app.AlertDialog
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.text.InputType
import android.text.format.DateFormat
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import dk.dravoto.deltasync.databinding.ActivityMainBinding
import dk.dravoto.deltasync.persistence.KdbxBackupStore
import dk.dravoto.deltasync.persistence.KnownKeyStore
import dk.dravoto.deltasync.persistence.LastSyncStore
import dk.dravoto.deltasync.persistence.PrefsTokenStore
import dk.dravoto.deltasync.persistence.SyncConfigStore
import dk.dravoto.deltasync.sync.SyncProgressEvent
import dk.dravoto.deltasync.sync.SyncResult
import java.security.MessageDigest
import java.util.Date

/**
 * Every view on the main screen is rebuilt by render() from the stores: device credentials,
 * database config, last sync time and AutoSync. Each change calls render again, and so does
 * onResume when the user returns from Enroll, Setup or Share. Sync now asks for the password, runs
 * SyncRunner in the background with progress posted back to the UI, and can remember the password
 * for auto sync behind a biometric check.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var autoSync: AutoSync

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        autoSync = AutoSync(this)
        binding.versionText.text = getString(R.string.version_footer, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
        binding.enrollButton.setOnClickListener { startActivity(Intent(this, EnrollActivity::class.java)) }
        binding.setupButton.setOnClickListener { startActivity(Intent(this, SetupActivity::class.java)) }
        binding.shareButton.setOnClickListener { startActivity(Intent(this, ShareActivity::class.java)) }
        binding.backupsButton.setOnClickListener { showBackups() }
        binding.syncNowButton.setOnClickListener { askPassword() }
        binding.unenrollButton.setOnClickListener { confirmUnenroll() }
        binding.autoSyncSwitch.setOnCheckedChangeListener { _, on ->
            if (on == autoSync.enabled) return@setOnCheckedChangeListener
            autoSync.schedule(on)
            if (on) toast(getString(R.string.background_sync_enabled, autoSync.intervalMinutes))
            render()
        }
        binding.autoSyncIntervalRow.setOnClickListener { chooseInterval() }
    }

    override fun onResume() {
        super.onResume()
        // Rendering here picks up whatever the other screens saved while this one was hidden.
        render()
    }

    private fun render() {
        val device = PrefsTokenStore(this).load()
        val config = SyncConfigStore(this).load()
        // There are three states. Without credentials the device is not enrolled; with credentials
        // but no config it shows the device id; with both it shows the database name.
        binding.statusText.text = when {
            device == null -> getString(R.string.status_not_enrolled)
            config == null -> getString(R.string.status_enrolled_no_db_format, device.deviceId)
            else -> getString(R.string.status_ready_format, config.databaseName)
        }
        // The Go library's private key ends with the 32 bytes of the public key; the fingerprint
        // is the key id the server gives for it.
        binding.deviceFingerprintText.text = device?.let {
            val publicKey = it.devicePrivateKey.copyOfRange(it.devicePrivateKey.size - 32, it.devicePrivateKey.size)
            val hash = MessageDigest.getInstance("SHA-256").digest(publicKey)
            // The fingerprint is the first 8 bytes of the SHA-256 digest as 16 lowercase hex
            // digits; bytes 0x0a and 0xff print as "0aff".
            getString(R.string.device_fingerprint_format, hash.take(8).joinToString("") { b -> "%02x".format(b) })
        }
        // The last sync time is looked up by database id, so it belongs to the configured
        // database.
        val last = config?.let { LastSyncStore(this).load(it.databaseId) }
        binding.lastSyncText.text = when {
            last == null -> getString(R.string.last_sync_never)
            // Anything under 60,000 ms, one minute, shows as "just now" instead of a time.
            System.currentTimeMillis() - last < 60_000 -> getString(R.string.last_sync_just_now)
            else -> getString(R.string.last_sync_format, formatTime(last))
        }
        val ready = device != null && config != null
        binding.deviceFingerprintText.visibility = visibleIf(device != null)
        binding.serverRequiredCard.visibility = visibleIf(device == null)
        binding.enrollButton.visibility = visibleIf(device == null)
        binding.setupButton.visibility = visibleIf(device != null)
        binding.unenrollButton.visibility = visibleIf(device != null)
        // Sync, sharing, backups and auto sync need both enrollment and a configured database.
        for (view in listOf(binding.syncNowButton, binding.shareButton, binding.backupsButton, binding.autoSyncCard)) {
            view.visibility = visibleIf(ready)
        }
        // The switch can only be used once a password is remembered. After refused() removes the
        // password, the switch is disabled again.
        binding.autoSyncSwitch.isEnabled = autoSync.password != null
        binding.autoSyncSwitch.isChecked = autoSync.enabled
        binding.autoSyncIntervalRow.text = getString(
            R.string.auto_sync_interval_row,
            if (autoSync.enabled) getString(R.string.auto_sync_interval_option, autoSync.intervalMinutes)
            else getString(R.string.auto_sync_disabled),
        )
        // The wrong-password notice is written only while no sync is running, so it never replaces
        // live progress text.
        if (autoSync.wrongPassword && binding.syncProgressBar.visibility != View.VISIBLE) {
            binding.syncProgressText.text = getString(R.string.auto_sync_wrong_password)
        }
    }

    private fun visibleIf(shown: Boolean) = if (shown) View.VISIBLE else View.GONE

    private fun askPassword() {
        val input = EditText(this).apply {
            hint = getString(R.string.sync_dialog_hint)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        // The checkbox uses the biometric title as its label; checking it leads to
        // rememberPassword after a successful sync.
        val remember = CheckBox(this).apply { text = getString(R.string.biometric_title) }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 0, 48, 0)
            addView(input)
            addView(remember)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.sync_dialog_title)
            .setMessage(R.string.sync_dialog_message)
            .setView(form)
            .setPositiveButton(R.string.sync_dialog_action) { _, _ -> sync(input.text.toString(), remember.isChecked) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun sync(password: String, remember: Boolean) {
        binding.syncNowButton.isEnabled = false
        binding.syncProgressText.text = getString(R.string.sync_progress_starting)
        // SyncRunner blocks, so it runs on the background thread. Its progress and backup
        // callbacks arrive on that thread and are posted to the UI thread.
        inBackground(binding.syncProgressBar, {
            SyncRunner.run(
                applicationContext, password,
                progress = { event -> runOnUiThread { showProgress(event) } },
                onBackup = { name -> runOnUiThread { toast(getString(R.string.backup_saved_message, name)) } },
            )
        }) { outcome -> finishSync(outcome, password, remember) }
    }

    private fun showProgress(event: SyncProgressEvent) {
        val bar = binding.syncProgressBar
        val text = when (event) {
            SyncProgressEvent.Loading -> getString(R.string.sync_progress_opening)
            is SyncProgressEvent.Pulling -> getString(R.string.sync_progress_pulling, event.current, event.total)
            SyncProgressEvent.Writing -> getString(R.string.sync_progress_saving)
            is SyncProgressEvent.Pushing -> getString(R.string.sync_progress_pushing, event.current, event.total)
            SyncProgressEvent.Done -> getString(R.string.sync_progress_finishing)
        }
        // Only pulling and pushing have counts, so only they get a determinate bar; every other
        // event shows an indeterminate one.
        bar.isIndeterminate = event !is SyncProgressEvent.Pulling && event !is SyncProgressEvent.Pushing
        // This is a percentage: current 3 of total 12 gives 25. maxOf keeps a total of 0 from
        // dividing by zero.
        if (event is SyncProgressEvent.Pulling) bar.progress = event.current * 100 / maxOf(event.total, 1)
        if (event is SyncProgressEvent.Pushing) bar.progress = event.current * 100 / maxOf(event.total, 1)
        binding.syncProgressText.text = text
    }

    private fun finishSync(outcome: Result<SyncResult>, password: String, remember: Boolean) {
        binding.syncNowButton.isEnabled = true
        // The progress text is cleared on both outcomes; the render() at the end may then put the
        // wrong-password notice back.
        binding.syncProgressText.text = ""
        outcome.onSuccess { r ->
            AlertDialog.Builder(this)
                .setTitle(R.string.sync_result_ok_title)
                .setMessage(getString(R.string.sync_result_format, r.pulledEntries, r.pulledGroups, r.pulledDeletions,
                    r.pulledLocalKept, r.pushedEntries, r.pushedGroups, r.pushedDeletions))
                .setPositiveButton(android.R.string.ok, null)
                .show()
            // The password is offered for remembering only after it has completed a sync.
            if (remember) rememberPassword(password)
        }.onFailure { e ->
            val message = if (e is SyncRunner.BackupFailed) getString(R.string.backup_save_failed, e.message) else e.message
            AlertDialog.Builder(this)
                .setTitle(R.string.sync_result_failed_title)
                .setMessage(message ?: e.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
        render()
    }

    /** Remembers the password for auto sync once the device's biometric prompt confirms it. */
    private fun rememberPassword(password: String) {
        val notConfirmed = { toast(getString(R.string.remember_not_confirmed)) }
        // The prompt needs API 30 and a strong biometric the device can use. Otherwise the
        // password is not remembered and only a toast says so.
        if (Build.VERSION.SDK_INT < 30 ||
            getSystemService(BiometricManager::class.java)
                ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS
        ) return notConfirmed()
        BiometricPrompt.Builder(this)
            .setTitle(getString(R.string.biometric_title))
            .setSubtitle(getString(R.string.biometric_subtitle))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            .setNegativeButton(getString(android.R.string.cancel), mainExecutor) { _, _ -> notConfirmed() }
            .build()
            .authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Remembering the password clears the wrong-password flag and enables the
                    // switch; it does not turn auto sync on.
                    autoSync.remember(password)
                    render()
                }

                // Errors, including the user cancelling, count as not confirmed. A failed match is
                // not handled, so the prompt stays open for another try.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = notConfirmed()
            })
    }

    private fun chooseInterval() {
        val labels = AutoSync.INTERVALS.map { getString(R.string.auto_sync_interval_option, it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.auto_sync_interval_dialog_title)
            .setItems(labels) { _, which ->
                autoSync.schedule(autoSync.enabled, AutoSync.INTERVALS[which])
                render()
            }
            .show()
    }

    private fun showBackups() {
        // Each line shows the backup time in the device's format followed by the file name, in the
        // order the store lists them.
        val lines = KdbxBackupStore(this).list().map { b -> "${formatTime(b.takenAtMillis)}  ${b.kdbxName}" }
        AlertDialog.Builder(this)
            .setTitle(R.string.backups_title)
            .setItems(lines.toTypedArray(), null)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun confirmUnenroll() {
        AlertDialog.Builder(this)
            .setTitle(R.string.unenroll_confirm_title)
            .setMessage(R.string.unenroll_confirm_message)
            .setPositiveButton(R.string.unenroll_confirm_action) { _, _ ->
                PrefsTokenStore(this).clear()
                KnownKeyStore(this).clear()
                LastSyncStore(this).clear()
                autoSync.clear()
                render()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** The device's date and time format for [millis]. */
    private fun formatTime(millis: Long) =
        "${DateFormat.getDateFormat(this).format(Date(millis))} ${DateFormat.getTimeFormat(this).format(Date(millis))}"

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}

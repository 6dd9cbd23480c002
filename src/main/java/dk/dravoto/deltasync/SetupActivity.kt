/*
 * Matches a server database with a .kdbx on this device: lists the server's databases as radio
 * buttons, creates one through a dialog, picks the file with the system document picker and saves
 * the pair as the app's configuration.
 */
package dk.dravoto.deltasync

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import dk.dravoto.deltasync.api.ApiClient
import dk.dravoto.deltasync.api.ApiException
import dk.dravoto.deltasync.databinding.ActivitySetupBinding
import dk.dravoto.deltasync.persistence.PrefsTokenStore
import dk.dravoto.deltasync.persistence.SyncConfigStore

/**
 * Pairs a server database with a local .kdbx file. It lists the server's databases as radio
 * buttons, lets the user create one, picks a file through the document picker, and saves the pair
 * for SyncRunner. Every server call goes through call(), which does nothing when the device is not
 * enrolled, because api then stays null.
 */
class SetupActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySetupBinding
    private var api: ApiClient? = null
    private var pickedUri: Uri? = null

    /**
     * A null uri means the picker was cancelled, and the earlier choice stays.
     */
    private val pickFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        // Kept across restarts where the provider allows it; sync reads and writes the file later.
        runCatching {
            // Providers that offer no persistable permission throw here; runCatching ignores that,
            // and the uri is still used.
            contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
        pickedUri = uri
        // The label is the uri's last path segment, or the whole uri when it has none.
        binding.pickedFileText.text = uri.lastPathSegment ?: uri.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.setup_title)
        val device = PrefsTokenStore(this).load()
        if (device == null) {
            showError(getString(R.string.setup_error_not_enrolled))
            // Without enrollment all five actions are disabled and no listeners are set, so no
            // call is made.
            listOf(binding.listDatabasesButton, binding.createDatabaseButton, binding.createDatabaseButtonPrimary,
                binding.pickFileButton, binding.saveConfigButton).forEach { it.isEnabled = false }
            return
        }
        api = ApiClient(device.serverUrl, device.deviceToken)
        binding.listDatabasesButton.setOnClickListener { listDatabases() }
        binding.createDatabaseButton.setOnClickListener { askName() }
        binding.createDatabaseButtonPrimary.setOnClickListener { askName() }
        // Any file type is accepted; the picker is not narrowed to .kdbx files.
        binding.pickFileButton.setOnClickListener { pickFile.launch(arrayOf("*/*")) }
        binding.saveConfigButton.setOnClickListener { save() }
        listDatabases()
    }

    private fun <T> call(work: (ApiClient) -> T, done: (T) -> Unit) {
        val client = api ?: return
        // The work runs off the main thread with the setup progress shown. API errors show their
        // own message; any other exception shows its toString.
        inBackground(binding.setupProgress, { work(client) }) { outcome ->
            outcome.onSuccess(done).onFailure { e ->
                showError(getString(R.string.setup_error_server_format, if (e is ApiException) e.message else e.toString()))
            }
        }
    }

    /**
     * The radios are rebuilt from scratch, so any earlier choice is lost. Only the database whose
     * id equals select starts checked, as after a create.
     */
    private fun listDatabases(select: String? = null) = call({ it.listDatabases() }) { databases ->
        binding.databaseRadios.removeAllViews()
        for (database in databases) {
            binding.databaseRadios.addView(RadioButton(this).apply {
                // Each radio gets a unique id so the group can track the checked one, which save()
                // looks up by that id.
                id = View.generateViewId()
                text = getString(R.string.setup_database_radio_format, database.name, database.id)
                // The Database object rides in the tag, and save() reads it back from there.
                tag = database
                isChecked = database.id == select
            })
        }
        val none = databases.isEmpty()
        showError(if (none) getString(R.string.setup_error_no_databases) else null)
        // With no databases the prominent create button and its hint show; otherwise the smaller
        // "create another" button shows instead.
        binding.createDatabaseButtonPrimary.visibility = if (none) View.VISIBLE else View.GONE
        binding.createDatabaseHint.visibility = if (none) View.VISIBLE else View.GONE
        binding.createDatabaseButton.visibility = if (none) View.GONE else View.VISIBLE
        binding.createDatabaseButton.setText(R.string.setup_action_create_another)
    }

    private fun askName() {
        val input = EditText(this).apply { hint = getString(R.string.setup_dialog_create_hint) }
        AlertDialog.Builder(this)
            .setTitle(R.string.setup_dialog_create_title)
            .setView(input)
            .setPositiveButton(R.string.setup_dialog_create_ok) { _, _ ->
                val name = input.text.toString().trim()
                // A blank name just closes the dialog, with no call and no message.
                if (name.isNotEmpty()) call({ it.createDatabase(name) }) { created ->
                    Toast.makeText(this, getString(R.string.setup_created_format, created.name), Toast.LENGTH_LONG).show()
                    listDatabases(select = created.id)
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun save() {
        // With nothing checked the id is -1, findViewById gives null, and the database prompt
        // shows.
        val checked = binding.databaseRadios.findViewById<RadioButton>(binding.databaseRadios.checkedRadioButtonId)
        // The database is checked before the file, so the database prompt comes first when both
        // are missing.
        val database = checked?.tag as? ApiClient.Database ?: return showError(getString(R.string.setup_step_match_database))
        val uri = pickedUri ?: return showError(getString(R.string.setup_step_pick_file))
        // This replaces any earlier config. Finishing returns to the main screen, which renders
        // the new state in onResume.
        SyncConfigStore(this).save(SyncConfigStore.Config(database.id, database.name, uri))
        finish()
    }

    private fun showError(message: String?) = binding.setupError.showMessage(message)
}

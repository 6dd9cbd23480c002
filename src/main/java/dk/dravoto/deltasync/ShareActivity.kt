/*
 * Shares the configured database: lists its members, adds one by username and compares the key id
 * the server gives with the one KnownKeyStore saw before, and removes a member after confirmation.
 * Only the database's owner can share it.
 */
package dk.dravoto.deltasync

import android.app.AlertDialog
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import dk.dravoto.deltasync.api.ApiClient
import dk.dravoto.deltasync.api.ApiException
import dk.dravoto.deltasync.databinding.ActivityShareBinding
import dk.dravoto.deltasync.persistence.KnownKeyStore
import dk.dravoto.deltasync.persistence.PrefsTokenStore
import dk.dravoto.deltasync.persistence.SyncConfigStore

/**
 * Manages members of the configured database. It first checks, through the server's database list,
 * that this device's user owns the database, and only then loads the members. Sharing compares the
 * key id the server returns with the one stored for that username in KnownKeyStore, stores the new
 * one, and reloads the list.
 */
class ShareActivity : AppCompatActivity() {
    private lateinit var binding: ActivityShareBinding
    private lateinit var api: ApiClient
    private lateinit var databaseId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityShareBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.share_title)
        val device = PrefsTokenStore(this).load()
        val config = SyncConfigStore(this).load()
        // Without enrollment or a database the screen closes at once, before api or databaseId is
        // set.
        if (device == null || config == null) return finish()
        api = ApiClient(device.serverUrl, device.deviceToken)
        databaseId = config.databaseId
        binding.shareActionButton.setOnClickListener { share() }
        // A database missing from the list counts as not owned, the same as owned == false.
        call({ api.listDatabases().firstOrNull { it.id == databaseId }?.owned == true }) { owned ->
            if (owned) loadMembers() else {
                showError(getString(R.string.share_not_owner))
                // A non-owner gets the message and a disabled share button, and the member list is
                // never loaded.
                binding.shareActionButton.isEnabled = false
            }
        }
    }

    private fun <T> call(work: () -> T, done: (T) -> Unit) {
        // API errors show their own message; any other exception shows its toString.
        inBackground(binding.shareProgress, work) { outcome ->
            outcome.onSuccess(done).onFailure { e ->
                showError(getString(R.string.share_error_format, if (e is ApiException) e.message else e.toString()))
            }
        }
    }

    private fun loadMembers() = call({ api.members(databaseId) }) { members ->
        binding.memberList.removeAllViews()
        binding.memberList.addView(TextView(this).apply { setText(R.string.share_members_label) })
        if (members.isEmpty()) binding.memberList.addView(TextView(this).apply { setText(R.string.share_no_members) })
        for (member in members) {
            binding.memberList.addView(TextView(this).apply {
                // A member with an empty key id is shown by username alone.
                text = if (member.keyId.isEmpty()) getString(R.string.share_member_line, member.username)
                else getString(R.string.share_member_line_named, member.username, member.keyId)
                setPadding(0, 24, 0, 24)
                setOnClickListener { confirmRemove(member.username) }
            })
        }
    }

    private fun share() {
        val username = binding.usernameInput.text.toString().trim()
        if (username.isEmpty()) return showError(getString(R.string.share_username_required))
        showError(null)
        call({ api.share(databaseId, username) }) { member ->
            val known = KnownKeyStore(this)
            // A username never seen gives "new". The same key id as stored gives "compared", and a
            // different one gives "changed". For example, sharing with a user whose stored id
            // differs reports "changed", and the save below makes the next share with that key
            // report "compared".
            val status = when (known.load(member.username)) {
                null -> R.string.share_key_new
                member.keyId -> R.string.share_key_compared
                else -> R.string.share_key_changed
            }
            // The server's key id always overwrites the stored one, even when it changed.
            known.save(member.username, member.keyId)
            binding.usernameInput.text = null
            Toast.makeText(this, getString(R.string.share_shared_with, member.username), Toast.LENGTH_SHORT).show()
            loadMembers()
            // The key dialog comes first; only its OK opens the note about passing on the
            // password.
            AlertDialog.Builder(this)
                .setTitle(R.string.share_key_title)
                .setMessage(getString(status, member.username) + "\n\n" + getString(R.string.share_key_device, member.keyId))
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    AlertDialog.Builder(this)
                        .setTitle(R.string.share_password_title)
                        .setMessage(getString(R.string.share_password_message, member.username))
                        .setPositiveButton(android.R.string.ok, null)
                        .show()
                }
                .show()
        }
    }

    private fun confirmRemove(username: String) {
        AlertDialog.Builder(this)
            .setTitle(R.string.share_remove_title)
            .setMessage(getString(R.string.share_remove_confirm, username))
            .setPositiveButton(R.string.share_remove) { _, _ ->
                call({ api.removeMember(databaseId, username) }) {
                    Toast.makeText(this, getString(R.string.share_removed, username), Toast.LENGTH_SHORT).show()
                    loadMembers()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showError(message: String?) = binding.shareError.showMessage(message)
}

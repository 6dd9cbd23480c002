/*
 * Robolectric tests that drive the app's screens against a TestServer opened with the listed user
 * names and closed by use. Each test sets up state the way the app would: it enrolls with the Go
 * keypair and ApiClient, saves credentials and config to preferences, then launches activities,
 * clicks views and answers dialogs. Background network and sync work is awaited with awaitUi,
 * which idles the main looper between polls. Activities are relaunched wherever a screen reads its
 * state only on creation.
 */
package dk.dravoto.deltasync

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.os.Parcel
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import dk.dravoto.deltasync.api.ApiClient
import dk.dravoto.deltasync.persistence.KdbxBackupStore
import dk.dravoto.deltasync.persistence.LastSyncStore
import dk.dravoto.deltasync.persistence.PrefsTokenStore
import dk.dravoto.deltasync.persistence.SyncConfigStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    /**
     * setup() takes the activity through create, start and resume, so it reads its preferences
     * before the test inspects it.
     */
    private inline fun <reified A : Activity> launch(): A = Robolectric.buildActivity(A::class.java).setup().get()
    private fun Activity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun Activity.type(id: Int, text: String) = requireViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) = requireViewById<View>(id).performClick()

    /**
     * Sync and network calls run on other threads, so the loop repeatedly drains posted
     * main-thread work and re-checks the condition, failing after 20 seconds of real time.
     */
    private fun awaitUi(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Waits until the newest dialog's title equals the given string resource.
     */
    private fun awaitDialog(title: Int) = awaitUi { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == s(title) } == true }
    private fun answer(text: String? = null) = dialog().run {
        val view = shadowOf(this).view
        // The text goes into the dialog's view if that is the EditText, or into its first child
        // when the view is a container.
        text?.let { ((view as? ViewGroup)?.getChildAt(0) ?: view).let { it as EditText }.setText(text) }
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling after the click runs whatever the button posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Enrolls a device as the enroll screen does and saves it. */
    private fun enroll(server: TestServer, token: String): ApiClient {
        // Uses the same Go-generated keypair as real enrollment, so later crypto works with the
        // saved private key.
        val keypair = mobile.Mobile.generateDeviceKeypair()
        val enrolled = ApiClient(server.url).enroll(token, "phone", Base64.encodeToString(keypair.publicKey, Base64.NO_WRAP))
        // Saved exactly as enrollment would save it, so later launches see this device as
        // enrolled.
        PrefsTokenStore(app).save(server.url, enrolled.deviceId, enrolled.deviceToken, keypair.privateKey)
        // This client carries the device token, which every call after enroll needs.
        return ApiClient(server.url, enrolled.deviceToken)
    }

    /**
     * The expected status string embeds the saved device id, so it must be read after enroll.
     */
    private fun enrolledStatus() = s(R.string.status_enrolled_no_db_format, PrefsTokenStore(app).load()!!.deviceId)

    @Test fun mainShowsEachStateSyncsAndUnenrolls() = TestServer("alice", "alice").use { server ->
        var main = launch<MainActivity>()
        assertEquals(s(R.string.status_not_enrolled), main.text(R.id.statusText))
        main.click(R.id.enrollButton)
        // The enroll button only starts EnrollActivity; the test enrolls directly below instead.
        assertEquals(EnrollActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Both names given to the server here are alice, so the second token's device below is
        // another of hers.
        val api = enroll(server, server.tokens[0])
        main = launch()
        assertEquals(enrolledStatus(), main.text(R.id.statusText))
        assertTrue(main.text(R.id.deviceFingerprintText).isNotBlank())

        // A fresh local file with master password "master", matched to the new server database
        // through SyncConfigStore.
        val file = File(Files.createTempDirectory("main").toFile(), "vault.kdbx").apply { writeBytes(newKdbx("master")) }
        val id = api.createDatabase("Vault").id
        SyncConfigStore(app).save(SyncConfigStore.Config(id, "Vault", Uri.fromFile(file)))
        // Another device of alice's pushes an entry, which Sync now pulls and writes back.
        val other = Device(server, server.tokens[1], "theirs")
        // The other device adds an entry titled "one" to its own file and pushes it, so this
        // device has something to pull.
        decodeFile(other.file, "master").modifyContent { copy(group = group.copy(entries = listOf(entry("one", 100)))) }.writeTo(other.file)
        other.sync(id)
        // Relaunched so the screen reads the saved config and shows the ready status.
        main = launch()
        assertEquals(s(R.string.status_ready_format, "Vault"), main.text(R.id.statusText))
        assertEquals(s(R.string.last_sync_never), main.text(R.id.lastSyncText))

        main.click(R.id.syncNowButton)
        // A wrong password must end in the failed-result dialog rather than the password prompt
        // again.
        answer("wrong")
        awaitDialog(R.string.sync_result_failed_title)
        // Once biometrics report as available, the next password dialog is a container, and its
        // second child is clicked before the password is entered.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        main.click(R.id.syncNowButton)
        (shadowOf(dialog()).view as ViewGroup).getChildAt(1).performClick()
        answer("master")
        awaitDialog(R.string.sync_result_ok_title)
        assertEquals(s(R.string.last_sync_just_now), main.text(R.id.lastSyncText))
        // The pulled entry has been written into this device's file.
        assertEquals(setOf("one"), decodeFile(file, "master").titles())

        // Auto sync: the prompt confirms, the switch and interval schedule the job, which syncs.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        main.click(R.id.autoSyncSwitch)
        main.click(R.id.autoSyncIntervalRow)
        // Item 1 must schedule a job every 1,800,000 ms, which is 30 minutes.
        shadowOf(dialog()).clickOnItem(1)
        val jobs = app.getSystemService(JobScheduler::class.java)!!
        assertEquals(AutoSync.Service::class.java.name, jobs.allPendingJobs.single { it.intervalMillis == 1_800_000L }.service.className)
        val service = Robolectric.setupService(AutoSync.Service::class.java)
        // The service is started directly, with job parameters read from an empty parcel.
        val params = JobParameters.CREATOR.createFromParcel(Parcel.obtain())
        // Clearing first means the wait below can only pass on the job's own sync record.
        LastSyncStore(app).clear()
        assertTrue(service.onStartJob(params))
        awaitUi { LastSyncStore(app).load(id) != null }
        // A remembered wrong password makes the job fail, which must cancel it and leave a notice
        // on the main screen.
        AutoSync(app).remember("wrong")
        service.onStartJob(params)
        awaitUi { jobs.allPendingJobs.isEmpty() }
        val notice = launch<MainActivity>().requireViewById<TextView>(R.id.syncProgressText)
        assertEquals(s(R.string.auto_sync_wrong_password), notice.text.toString())
        assertTrue(notice.isShown)
        main.click(R.id.backupsButton)
        // The backups dialog lists one item per stored backup.
        assertEquals(KdbxBackupStore(app).list().size, shadowOf(dialog()).items.size)

        main.click(R.id.unenrollButton)
        // Confirming unenroll clears the saved credentials.
        answer()
        assertNull(PrefsTokenStore(app).load())
        assertEquals(s(R.string.status_not_enrolled), main.text(R.id.statusText))
    }

    @Test fun enrollValidatesScansAndEnrolls() = TestServer("alice").use { server ->
        val enroll = launch<EnrollActivity>()
        // Submitting empty fields shows the required-fields error before any network call.
        enroll.click(R.id.enrollSubmitButton)
        assertEquals(s(R.string.enroll_error_required_fields), enroll.text(R.id.enrollError))

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        enroll.click(R.id.enrollScanButton)
        // With the camera permission granted, the scan dialog's text stands in for a scanned code;
        // "hello" is rejected as invalid.
        answer("hello")
        assertEquals(s(R.string.enroll_scan_invalid), enroll.text(R.id.enrollError))
        enroll.click(R.id.enrollScanButton)
        // A valid enroll link fills the token, but its ftp server URL is refused on submit.
        answer("deltasync://enroll?server=ftp://host&token=refused")
        assertEquals("refused", enroll.text(R.id.tokenInput))
        enroll.click(R.id.enrollSubmitButton)
        assertEquals(s(R.string.enroll_error_url_scheme), enroll.text(R.id.enrollError))

        enroll.type(R.id.serverUrlInput, server.url)
        // A reachable server with the refused token reports a server error asynchronously.
        enroll.click(R.id.enrollSubmitButton)
        awaitUi { enroll.text(R.id.enrollError).startsWith(s(R.string.enroll_error_server_format, "")) }
        enroll.type(R.id.tokenInput, server.tokens[0])
        enroll.click(R.id.enrollSubmitButton)
        // A valid token finishes the screen once enrollment completes.
        awaitUi { enroll.isFinishing }
        assertEquals(enrolledStatus(), launch<MainActivity>().text(R.id.statusText))
    }

    @Test fun setupCreatesPicksAndSaves() = TestServer("alice").use { server ->
        enroll(server, server.tokens[0])
        val setup = launch<SetupActivity>()
        // A freshly enrolled user has no databases on the server.
        awaitUi { setup.text(R.id.setupError) == s(R.string.setup_error_no_databases) }
        setup.click(R.id.saveConfigButton)
        assertEquals(s(R.string.setup_step_match_database), setup.text(R.id.setupError))

        setup.click(R.id.createDatabaseButtonPrimary)
        answer("Vault")
        val radios = setup.requireViewById<RadioGroup>(R.id.databaseRadios)
        // The created database appears in the list and is selected automatically.
        awaitUi { radios.checkedRadioButtonId != View.NO_ID }
        setup.click(R.id.saveConfigButton)
        assertEquals(s(R.string.setup_step_pick_file), setup.text(R.id.setupError))

        setup.click(R.id.pickFileButton)
        val pick = shadowOf(setup).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        // The document picker's result is simulated with a content Uri.
        shadowOf(setup).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/vault.kdbx")))
        setup.click(R.id.saveConfigButton)
        assertTrue(setup.isFinishing)
        assertEquals(s(R.string.status_ready_format, "Vault"), launch<MainActivity>().text(R.id.statusText))
    }

    @Test fun shareComparesKeysRemovesAndRefusesNonOwner() = TestServer("alice", "bob").use { server ->
        enroll(server, server.tokens[1])
        val bob = PrefsTokenStore(app).load()!!
        val alice = enroll(server, server.tokens[0])
        SyncConfigStore(app).save(SyncConfigStore.Config(alice.createDatabase("Vault").id, "Vault", Uri.parse("content://v")))
        val share = launch<ShareActivity>()
        val members = share.requireViewById<LinearLayout>(R.id.memberList)
        // Waits for the member list to load before acting.
        awaitUi { members.childCount == 2 }
        share.click(R.id.shareActionButton)
        assertEquals(s(R.string.share_username_required), share.text(R.id.shareError))

        // The first share shows bob's key as new; the second compares it with the one seen before.
        // Each share goes through a key dialog and then a password message.
        for (seen in listOf(R.string.share_key_new, R.string.share_key_compared)) {
            share.type(R.id.usernameInput, "bob")
            share.click(R.id.shareActionButton)
            awaitDialog(R.string.share_key_title)
            assertTrue(shadowOf(dialog()).message.startsWith(s(seen, "bob")))
            answer()
            assertEquals(s(R.string.share_password_message, "bob"), shadowOf(dialog()).message)
            answer()
        }
        awaitUi { (members.getChildAt(1) as TextView).text.startsWith("bob") }
        // Clicking bob's row and confirming removes him, leaving the no-members text.
        members.getChildAt(1).performClick()
        answer()
        awaitUi { (members.getChildAt(1) as TextView).text == s(R.string.share_no_members) }

        // Restoring bob's credentials makes the screen run as bob, who does not own the database.
        bob.run { PrefsTokenStore(app).save(serverUrl, deviceId, deviceToken, devicePrivateKey) }
        val other = launch<ShareActivity>()
        awaitUi { other.text(R.id.shareError) == s(R.string.share_not_owner) }
    }
}

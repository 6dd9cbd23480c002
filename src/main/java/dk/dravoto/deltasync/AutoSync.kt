/*
 * Background sync: the remembered master password and the interval in private preferences, a
 * periodic JobScheduler job, and the JobService that syncs the configured database with it.
 */
package dk.dravoto.deltasync

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import androidx.core.content.edit
import app.keemobile.kotpass.errors.CryptoError
import kotlin.concurrent.thread

/**
 * Keeps the background sync settings in one private preferences file and drives the JobScheduler
 * job from them. Each property reads the preference afresh, so the instance in the activity and
 * the one in the job service always agree.
 */
class AutoSync(private val context: Context) {
    private val prefs = context.getSharedPreferences("deltasync_auto_sync", Context.MODE_PRIVATE)

    val password: String? get() = prefs.getString(PASSWORD, null)
    val enabled: Boolean get() = prefs.getBoolean(ENABLED, false)
    /**
     * With nothing stored, this is INTERVALS[0], which is 15 minutes.
     */
    val intervalMinutes: Int get() = prefs.getInt(INTERVAL, INTERVALS[0])
    val wrongPassword: Boolean get() = prefs.getBoolean(WRONG, false)

    /**
     * Storing a new password also clears the wrong-password flag, so the main screen stops showing
     * that notice.
     */
    fun remember(password: String) = prefs.edit { putString(PASSWORD, password); putBoolean(WRONG, false) }

    /** Turns the periodic job on or off, at [minutes]. */
    fun schedule(on: Boolean, minutes: Int = intervalMinutes) {
        // The choice is stored before the scheduler is looked up, so it is kept even when the
        // service is missing and the method returns early.
        prefs.edit { putBoolean(ENABLED, on); putInt(INTERVAL, minutes) }
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        if (!on) return scheduler.cancel(JOB_ID)
        // The period is in milliseconds, so 30 minutes becomes 1,800,000. Scheduling again under
        // the same JOB_ID replaces the earlier job.
        scheduler.schedule(
            JobInfo.Builder(JOB_ID, ComponentName(context, Service::class.java))
                .setPeriodic(minutes * 60_000L)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build(),
        )
    }

    /** The remembered password failed: forget it and stop the job. */
    fun refused() {
        prefs.edit { remove(PASSWORD); putBoolean(WRONG, true) }
        // The interval argument defaults to the stored one, so turning the job off keeps the
        // chosen interval.
        schedule(false)
    }

    fun clear() {
        schedule(false)
        // This wipes every key, so the settings return to off, 15 minutes, no password and no
        // warning.
        prefs.edit { clear() }
    }

    class Service : JobService() {
        override fun onStartJob(params: JobParameters): Boolean {
            val autoSync = AutoSync(this)
            // Returning false without a password tells the system there is no work for this run.
            val password = autoSync.password ?: return false
            thread {
                try {
                    SyncRunner.run(this, password)
                } catch (_: CryptoError.InvalidKey) {
                    autoSync.refused()
                } catch (_: Exception) {
                    // Tried again at the next period.
                }
                // This runs after every outcome. Passing false asks for no retry; the next period
                // still comes.
                jobFinished(params, false)
            }
            // Returning true means the work goes on in the thread until jobFinished.
            return true
        }

        /**
         * Returning true asks the system to reschedule a stopped run; the thread itself is not
         * interrupted.
         */
        override fun onStopJob(params: JobParameters) = true
    }

    companion object {
        /**
         * MainActivity's interval dialog shows these in this order and maps the tapped index back
         * into this array.
         */
        val INTERVALS = intArrayOf(15, 30, 60, 180)
        private const val JOB_ID = 1
        private const val PASSWORD = "password"
        private const val ENABLED = "enabled"
        private const val INTERVAL = "intervalMinutes"
        private const val WRONG = "wrongPassword"
    }
}

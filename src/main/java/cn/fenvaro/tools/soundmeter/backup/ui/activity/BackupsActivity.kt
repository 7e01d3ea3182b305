/*
 * Connects the backup screen's buttons to BackupRepository, BackupManager and IntentImporter, and
 * shows each run in a BackupProgressDialog. Cloud actions first go through signIn, which refreshes
 * the account shown in BackupsViewModel and then passes on the sign-in result. Cloud runs work on
 * the IO dispatcher and post their steps back through report. File backup and import run as
 * AsyncTasks whose progress reaches the dialog on the main thread. Cloud runs end by updating the
 * dialog with -100 and a closing text, and every restore path sets RESULT_OK.
 */
package cn.fenvaro.tools.soundmeter.backup.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.backup.BackupFiles
import app.backup.BackupManager
import app.backup.IntentImporter
import cn.fenvaro.tools.soundmeter.BR
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.backup.repository.BackupRepository
import cn.fenvaro.tools.soundmeter.backup.ui.dialog.BackupProgressDialog
import cn.fenvaro.tools.soundmeter.backup.ui.dialog.CloudBackupAudioSelectedDialog
import cn.fenvaro.tools.soundmeter.databinding.ActivityBackupsBinding
import cn.fenvaro.tools.soundmeter.dialog.RestoreDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.BackupEntry
import tasks.Companion
import tasks.RestoreTask
import java.util.concurrent.CancellationException

/**
 * The backup screen: cloud sign-in and the auto-backup switch, back up all records to the cloud,
 * restore picked records from the cloud, back up all records to a .SoundMeter file, restore from
 * one, and import one opened from another app. A restore sets RESULT_OK so the screen that opened
 * this one reads its record again.
 */
class BackupsActivity : BaseBackupActivity<ActivityBackupsBinding, BackupsViewModel>() {
    override val layoutId: Int = R.layout.activity_backups

    private val repository by lazy { BackupRepository.getInstance(application) }
    private var progressDialog: BackupProgressDialog? = null

    override fun createViewModelInit() = ViewModelInit(BR.viewModel, BackupsViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refreshAccount()
        // A null state means a first creation, so a recreated screen, for example after rotation,
        // does not import the same VIEW intent a second time.
        if (savedInstanceState == null) importFrom(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A screen that is already open receives a later file here.
        importFrom(intent)
    }

    override fun onViewCreated() {
        binding.backButton.setOnClickListener { finish() }
        binding.signInButton.setOnClickListener { signIn { } }
        binding.autoBackupSwitch.setOnCheckedChangeListener { _, checked ->
            if (checked == repository.isCloudAutoBackupEnabled()) return@setOnCheckedChangeListener
            // Turning on stores the sign-in result, so a failed sign-in saves false and
            // refreshAccount flips the switch back off.
            if (checked) signIn { ok -> repository.setCloudAutoBackup(ok); refreshAccount() }
            else { repository.setCloudAutoBackup(false); refreshAccount() }
        }
        binding.cloudBackupButton.setOnClickListener { signIn { ok -> if (ok) backupAllToCloud() } }
        binding.cloudRestoreButton.setOnClickListener { signIn { ok -> if (ok) pickCloudRecords() } }
        binding.localBackupButton.setOnClickListener { backupToFile() }
        binding.localRestoreButton.setOnClickListener {
            RestoreDialog(this, lightTheme, BackupFiles.publicBackupDir.path, restoreListener).show()
        }
    }

    private fun refreshAccount() {
        val vm = viewModel as BackupsViewModel
        // When not signed in, the not_signed_in text is shown. When signed in without an account,
        // the value is null, which the binding shows as empty text.
        vm.account.value = if (repository.isSignedIn()) repository.getAccount()?.name else getString(R.string.not_signed_in)
        vm.autoBackup.value = repository.isCloudAutoBackupEnabled()
    }

    private fun signIn(then: (Boolean) -> Unit) {
        // Runs on the screen's lifecycle scope, so the callback runs on the main thread and is
        // cancelled along with the scope when the screen is destroyed.
        lifecycleScope.launch {
            val ok = repository.requestSignIn(this@BackupsActivity)
            refreshAccount()
            then(ok)
        }
    }

    /**
     * With onStop null the dialog has no stop button. Otherwise, stop calls onStop and resets the
     * bar to 0 with the canceling text while the run winds down. showNow commits the fragment at
     * once, so isAdded already holds when this returns.
     */
    private fun showProgress(title: String, onStop: (() -> Unit)?): BackupProgressDialog {
        val dialog = BackupProgressDialog.Builder().apply { text = title }.build()
        if (onStop != null) {
            dialog.setNegativeButtonText(getString(R.string.stop))
            dialog.setOnNegativeClickListener {
                onStop()
                dialog.updateProgress(0, getString(R.string.canceling_wait))
            }
        }
        dialog.showNow(supportFragmentManager, "backup_progress")
        progressDialog = dialog
        return dialog
    }

    /** Posts a step of a cloud run to the progress dialog: current of total as a percentage. */
    private fun report(dialog: BackupProgressDialog, description: String, current: Int, total: Int) {
        // Hops to the main thread because runs call this from IO, and the isAdded check skips
        // updates once the dialog is gone. For example, step 3 of 8 gives 300 / 8 = 37 percent by
        // integer division, and a total of 0 gives 0.
        lifecycleScope.launch(Dispatchers.Main) {
            if (dialog.isAdded) dialog.updateProgress(if (total > 0) current * 100 / total else 0, description)
        }
    }

    private fun backupAllToCloud() {
        val dialog = showProgress(getString(R.string.label_backup_progress_title)) { repository.stopBackup() }
        // Set by the repository's stop callback, so a run that returns normally can tell a user
        // stop from a finish.
        var stopped = false
        lifecycleScope.launch(Dispatchers.IO) {
            // A CancellationException ends the run with the failure text. The final update passes
            // -100 with the chosen text, the same value a failed local backup gets.
            val end = try {
                repository.backup(0L, { d, c, t -> report(dialog, d, c, t) }, { stopped = true })
                getString(if (stopped) R.string.backup_cancel else R.string.completed_tip)
            } catch (e: CancellationException) {
                getString(R.string.backup_failure_tip)
            }
            withContext(Dispatchers.Main) { if (dialog.isAdded) dialog.updateProgress(-100, end) }
        }
    }

    private fun pickCloudRecords() {
        val builder = CloudBackupAudioSelectedDialog.DialogBuilder()
        builder.listener = { entries -> restoreFromCloud(entries) }
        builder.build().show(supportFragmentManager, "cloud_restore")
    }

    private fun restoreFromCloud(entries: List<BackupEntry>) {
        lifecycleScope.launch {
            // If the conflict check throws, the restore goes ahead as if nothing clashed, which
            // keeps local records.
            val conflict = try {
                withContext(Dispatchers.IO) { repository.hasConflictingBackups(entries) }
            } catch (e: Exception) {
                false
            }
            // Only clashing entries make the user choose between overwriting and keeping local
            // records, and both choices start the same restore.
            if (!conflict) return@launch runCloudRestore(entries, false)
            AlertDialog.Builder(this@BackupsActivity)
                .setMessage(R.string.overwrite_local_records)
                .setPositiveButton(R.string.overwrite) { _, _ -> runCloudRestore(entries, true) }
                .setNegativeButton(R.string.keep) { _, _ -> runCloudRestore(entries, false) }
                .show()
        }
    }

    private fun runCloudRestore(entries: List<BackupEntry>, overwrite: Boolean) {
        // Stop sets the repository's restore flag rather than cancelling the coroutine.
        val dialog = showProgress(getString(R.string.label_restore_progress_title)) { repository.setRestoreStopped(true) }
        var stopped = false
        lifecycleScope.launch(Dispatchers.IO) {
            val end = try {
                repository.restoreCloudFiles(overwrite, entries, { d, c, t -> report(dialog, d, c, t) }, { stopped = true })
                getString(if (stopped) R.string.restore_cancel else R.string.completed_tip)
            } catch (e: CancellationException) {
                getString(R.string.error_reselect_tip)
            }
            withContext(Dispatchers.Main) {
                // RESULT_OK is set whether the restore finished, stopped or threw, so the calling
                // screen reloads in every case.
                setResult(RESULT_OK)
                if (dialog.isAdded) dialog.updateProgress(-100, end)
            }
        }
    }

    private fun backupToFile() {
        val dialog = showProgress(getString(R.string.local_backup), null)
        // THREAD_POOL_EXECUTOR lets the backup run alongside other AsyncTasks instead of queuing
        // on the serial default executor.
        LocalBackupTask(dialog).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private val restoreListener = object : Companion.OnRestoreListener {
        // Created on the first progress report, so a restore that never reports gets a toast at
        // the end instead of a dialog.
        private var dialog: BackupProgressDialog? = null

        override fun onRestoreProgress(percentage: Int) {
            val d = dialog ?: showProgress(getString(R.string.label_restore_progress_title), null).also { dialog = it }
            if (d.isAdded) d.updateProgress(percentage, "")
        }

        override fun onRestoreFinished(success: Boolean) {
            setResult(RESULT_OK)
            val d = dialog
            // Cleared before the final update, so the next restore opens a fresh dialog.
            dialog = null
            val end = getString(if (success) R.string.completed_tip else R.string.error_reselect_tip)
            if (d != null && d.isAdded) d.updateProgress(-100, end) else Toast.makeText(this@BackupsActivity, end, Toast.LENGTH_SHORT).show()
        }
    }

    /** A .SoundMeter file opened from another app (the VIEW filter of this screen). */
    private fun importFrom(intent: Intent?) {
        // Only VIEW intents that carry a URI are imported; anything else, including a null intent,
        // is ignored.
        if (intent?.action != Intent.ACTION_VIEW || intent.data == null) return
        ImportTask(intent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    @Suppress("DEPRECATION")
    private inner class LocalBackupTask(private val dialog: BackupProgressDialog) : AsyncTask<Void, Int, Unit>() {
        override fun doInBackground(vararg params: Void?) {
            BackupManager.createBackup(BackupManager.generateBackupName(System.currentTimeMillis()), { publishProgress(it) }, this)
        }

        /**
         * Runs on the main thread. A negative value means failure, and 100 or more shows as 100
         * with the success text. Values in between go straight to the bar, so 42 shows as 42 with
         * no text.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            val p = values[0] ?: return
            if (!dialog.isAdded) return
            when {
                p < 0 -> dialog.updateProgress(-100, getString(R.string.backup_failure_tip))
                p >= 100 -> dialog.updateProgress(100, getString(R.string.backup_success_des))
                else -> dialog.updateProgress(p, "")
            }
        }
    }

    @Suppress("DEPRECATION")
    private inner class ImportTask(private val intent: Intent) : AsyncTask<Void, Int, Boolean>() {
        override fun doInBackground(vararg params: Void?): Boolean =
            IntentImporter.importFromIntent(intent, { publishProgress(it) }, this)

        override fun onProgressUpdate(vararg values: Int?) {
            // Import progress goes through the same listener as a file restore, so both share one
            // lazily made dialog; null or negative values show as 0.
            restoreListener.onRestoreProgress(values[0]?.coerceAtLeast(0) ?: 0)
        }

        override fun onPostExecute(result: Boolean) {
            restoreListener.onRestoreFinished(result)
        }
    }
}

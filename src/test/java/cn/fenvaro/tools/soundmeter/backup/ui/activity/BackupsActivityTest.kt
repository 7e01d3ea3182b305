/*
 * Tests BackupsActivity under Robolectric against the repository's drive client: the auto-backup
 * switch with sign-in, the cloud backup progress dialog and the cloud restore picker.
 * Records.newProcess runs first in each test so the repository singleton and FileProvider cache
 * from earlier tests are made again. Background work reports back on the main thread, so idleUntil
 * keeps idling the main looper until a condition holds. openPicker seeds one record, backs it up
 * and shows the picker, and two tests then drive its path and file lists.
 */
package cn.fenvaro.tools.soundmeter.backup.ui.activity

import android.content.Context
import android.os.Looper
import android.view.View
import app.clouddrive.CloudDriveDelegate
import app.clouddrive.CloudDrivePresenter
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.activity.Records
import cn.fenvaro.tools.soundmeter.backup.repository.BackupRepository
import cn.fenvaro.tools.soundmeter.backup.ui.dialog.BackupProgressDialog
import cn.fenvaro.tools.soundmeter.backup.ui.dialog.CloudBackupAudioSelectedDialog
import cn.fenvaro.tools.soundmeter.databinding.CloudBackupAudioSelectedBinding
import cn.fenvaro.tools.soundmeter.databinding.DialogBackupProgressBinding
import cn.fenvaro.tools.soundmeter.databinding.ItemCloudDirectionPathBinding
import cn.fenvaro.tools.soundmeter.models.History
import cn.fenvaro.tools.soundmeter.models.HistoryModel
import com.fenvaro.tools.dialog.BaseMenuDialogFragment
import com.google.gson.Gson
import database.HistoryDatabase
import drive.DriveFile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import model.BackupEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import recyclerutils.bindingAdapter
import tasks.Companion
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** The backup screen offers sign-in, the auto-backup switch and the cloud restore picker. */
@RunWith(RobolectricTestRunner::class)
class BackupsActivityTest {
    @Test
    fun switchTurnsAutoBackupOnAndRestoreOpensTheCloudPicker() {
        Records.newProcess()
        val activity = Robolectric.buildActivity(BackupsActivity::class.java).setup().get()
        val binding = activity.binding()
        // The account text is checked only after the repository reports auto backup enabled, since
        // the switch signs in first.
        binding.autoBackupSwitch.performClick()
        // Sign-in runs on an IO thread and returns to the main thread.
        idleUntil { BackupRepository.getInstance(activity.application).isCloudAutoBackupEnabled() }
        assertTrue(binding.accountText.text.isNotEmpty())

        // The restore button must show the picker under the tag cloud_restore.
        binding.cloudRestoreButton.performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("cloud_restore") is CloudBackupAudioSelectedDialog }
    }

    @Test
    fun restoreThatEndsBeforeTheLooperRunsEndsItsDialogWithOk() {
        Records.newProcess()
        val activity = Robolectric.buildActivity(BackupsActivity::class.java).setup().get()
        // The private restoreListener is read by reflection so its callbacks can be called
        // directly, before any posted work on the main looper has run.
        val listener = BackupsActivity::class.java.getDeclaredField("restoreListener")
            .apply { isAccessible = true }.get(activity) as Companion.OnRestoreListener
        // Progress 40 and a successful finish both arrive before the looper is idled. Afterwards
        // the positive button must be visible with the OK text, and the only line must be the
        // completion tip, with no line left for the 40.
        listener.onRestoreProgress(40)
        listener.onRestoreFinished(true)
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = activity.supportFragmentManager.findFragmentByTag("backup_progress") as BackupProgressDialog
        val ok = dialog.getButton(BaseMenuDialogFragment.POSITIVE)!!
        assertEquals(activity.getString(R.string.ok), ok.text.toString())
        assertEquals(View.VISIBLE, ok.visibility)
        val lines = DialogBackupProgressBinding.bind(dialog.getContentView()!!).recyclerView.bindingAdapter.models
        assertEquals(listOf(activity.getString(R.string.completed_tip)), lines)
    }

    @Test
    fun theProgressDialogIsMadeAgainWhenTheScreenIsRecreated() {
        Records.newProcess()
        val controller = Robolectric.buildActivity(BackupsActivity::class.java).setup()
        // The cloud backup runs until the progress dialog's positive button is visible. After
        // recreate, a BackupProgressDialog must again be found under the same tag.
        controller.get().binding().cloudBackupButton.performClick()
        idleUntil {
            (controller.get().supportFragmentManager.findFragmentByTag("backup_progress") as BackupProgressDialog?)
                ?.getButton(BaseMenuDialogFragment.POSITIVE)?.visibility == View.VISIBLE
        }
        controller.recreate()
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("backup_progress") is BackupProgressDialog)
    }

    @Test
    fun aPathClickDuringALoadKeepsTheClickedEntryAndShowsOnlyItsListing() {
        val (activity, picker) = openPicker { }
        val repository = BackupRepository.getInstance(activity.application)
        // Each listing now waits for the gate, so the first click's load is still running at the second.
        val drive = repository.driveClient!!
        // The gate holds every listing call made from here on, and entered counts how many have
        // started.
        val gate = CompletableDeferred<Unit>()
        val entered = AtomicInteger()
        // Kotlin's by-delegation forwards every other CloudDrivePresenter call to the previous
        // client; only listFiles is wrapped.
        repository.driveClient = CloudDriveDelegate.Builder().withCloudDrivePresenter(object : CloudDrivePresenter by drive {
            override suspend fun listFiles(context: Context, fields: String?, name: String?, parentId: String?,
                                           trashed: Boolean, onError: ((String) -> Unit)?): List<DriveFile>? {
                entered.incrementAndGet()
                gate.await()
                return drive.listFiles(context, fields, name, parentId, trashed, onError)
            }
        }).build()
        val path = picker.pathRecyclerView
        val names = { path.bindingAdapter.models.map { (it as BackupEntry).name } }
        // The name at path position 2 is captured before any click.
        val device = names()[2]
        // The first click starts a load that blocks on the gate. Once that load has entered, the
        // click on position 0 comes while it is still running.
        ItemCloudDirectionPathBinding.bind(path.findViewHolderForAdapterPosition(2)!!.itemView).pathLayout.performClick()
        idleUntil { entered.get() == 1 }
        ItemCloudDirectionPathBinding.bind(path.findViewHolderForAdapterPosition(0)!!.itemView).pathLayout.performClick()
        // Releasing the gate lets both loads finish. The path must then hold only SoundMeter, and
        // the file list only the name captured from position 2, so the first click's late listing
        // does not replace the second's.
        gate.complete(Unit)
        idleUntil { picker.loading.visibility == View.GONE }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("SoundMeter"), names())
        assertEquals(listOf(device), picker.fileRecyclerView.bindingAdapter.models.map { (it as BackupEntry).name })
    }

    @Test
    fun selectAllPicksOnlyTheAudioBackupDirectories() {
        var picked: List<BackupEntry>? = null
        val (activity, picker) = openPicker { picked = it }
        val repository = BackupRepository.getInstance(activity.application)
        runBlocking {
            // A folder named Other is created in the current restore directory, beside the
            // backed-up record.
            repository.driveClient!!.createFolder(activity, "Other", BackupEntry.FOLDER_MIME, null, repository.currentRestoreDirectory!!.id)
        }
        val dialog = activity.supportFragmentManager.findFragmentByTag("cloud_restore") as CloudBackupAudioSelectedDialog
        // After the neutral button, the list must hold two entries. Select all and confirm must
        // still pass only Street to the listener, so Other is left out.
        dialog.getButton(BaseMenuDialogFragment.NEUTRAL)!!.performClick()
        idleUntil { picker.fileRecyclerView.bindingAdapter.modelCount == 2 }
        picker.selectAll.performClick()
        dialog.getButton(BaseMenuDialogFragment.POSITIVE)!!.performClick()
        assertEquals(listOf("Street"), picked!!.map { it.name })
    }

    /** Backs up one record, then opens the cloud restore picker on it and waits for its listing. */
    private fun openPicker(listener: (List<BackupEntry>) -> Unit): Pair<BackupsActivity, CloudBackupAudioSelectedBinding> {
        Records.newProcess()
        val activity = Robolectric.buildActivity(BackupsActivity::class.java).setup().get()
        // One record with a one-byte audio file under sound_meter is inserted as id 1 and fully
        // backed up before the picker opens.
        val audio = File(activity.filesDir, "sound_meter/rec1.mp3").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        HistoryDatabase.getInstance(activity).insertHistory(HistoryModel().apply {
            id = 1; historyJson = Gson().toJson(History().apply { id = 1; title = "Street"; path = audio.path })
        })
        runBlocking { BackupRepository.getInstance(activity.application).backup(0L, null, null) }
        val dialog = CloudBackupAudioSelectedDialog.DialogBuilder().apply { this.listener = listener }.build()
        // showNow attaches the dialog at once, so its content view can be bound on the next line.
        dialog.showNow(activity.supportFragmentManager, "cloud_restore")
        val picker = CloudBackupAudioSelectedBinding.bind(dialog.getContentView()!!)
        // Waits until the file list has entries and the loading view is gone, then idles once more
        // to run the last posted updates.
        idleUntil { picker.fileRecyclerView.bindingAdapter.modelCount > 0 && picker.loading.visibility == View.GONE }
        shadowOf(Looper.getMainLooper()).idle()
        return activity to picker
    }

    /**
     * Idles the main looper and sleeps 20 ms between checks; assertTrue fails the test after 10
     * seconds.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Binds the view binding to the first child of the content frame, the layout the activity set.
     */
    private fun BackupsActivity.binding() =
        cn.fenvaro.tools.soundmeter.databinding.ActivityBackupsBinding.bind(findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0))
}

package cn.fenvaro.tools.soundmeter.backup.ui.activity

import android.os.Looper
import android.view.View
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.activity.Records
import cn.fenvaro.tools.soundmeter.backup.repository.BackupRepository
import cn.fenvaro.tools.soundmeter.backup.ui.dialog.BackupProgressDialog
import cn.fenvaro.tools.soundmeter.backup.ui.dialog.CloudBackupAudioSelectedDialog
import cn.fenvaro.tools.soundmeter.databinding.DialogBackupProgressBinding
import com.fenvaro.tools.dialog.BaseMenuDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import recyclerutils.bindingAdapter
import tasks.Companion

/** The backup screen offers sign-in, the auto-backup switch and the cloud restore picker. */
@RunWith(RobolectricTestRunner::class)
class BackupsActivityTest {
    @Test
    fun switchTurnsAutoBackupOnAndRestoreOpensTheCloudPicker() {
        Records.newProcess()
        val activity = Robolectric.buildActivity(BackupsActivity::class.java).setup().get()
        val binding = activity.binding()
        binding.autoBackupSwitch.performClick()
        // Sign-in runs on an IO thread and returns to the main thread.
        idleUntil { BackupRepository.getInstance(activity.application).isCloudAutoBackupEnabled() }
        assertTrue(binding.accountText.text.isNotEmpty())

        binding.cloudRestoreButton.performClick()
        idleUntil { activity.supportFragmentManager.findFragmentByTag("cloud_restore") is CloudBackupAudioSelectedDialog }
    }

    @Test
    fun restoreThatEndsBeforeTheLooperRunsEndsItsDialogWithOk() {
        Records.newProcess()
        val activity = Robolectric.buildActivity(BackupsActivity::class.java).setup().get()
        val listener = BackupsActivity::class.java.getDeclaredField("restoreListener")
            .apply { isAccessible = true }.get(activity) as Companion.OnRestoreListener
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

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun BackupsActivity.binding() =
        cn.fenvaro.tools.soundmeter.databinding.ActivityBackupsBinding.bind(findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0))
}

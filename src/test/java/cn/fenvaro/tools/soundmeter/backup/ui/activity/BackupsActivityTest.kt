package cn.fenvaro.tools.soundmeter.backup.ui.activity

import android.os.Looper
import cn.fenvaro.tools.soundmeter.activity.Records
import cn.fenvaro.tools.soundmeter.backup.repository.BackupRepository
import cn.fenvaro.tools.soundmeter.backup.ui.dialog.CloudBackupAudioSelectedDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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

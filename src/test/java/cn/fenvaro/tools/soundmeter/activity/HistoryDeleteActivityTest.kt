/*
 * Covers HistoryDeleteActivity both from HistoryActivity's menu and started on its own. The first
 * test backs records up through BackupRepository, deletes two of them, then checks the audio file,
 * the database rows and the backed-up titles. The second pauses the AsyncTask executor and holds
 * HistoryDatabase's class lock, to show that loading and deletion reach the list only on the main
 * thread. await polls a condition with real sleeps and looper idles for up to ten seconds.
 */
package cn.fenvaro.tools.soundmeter.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.DateUtils
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.backup.repository.BackupRepository
import database.HistoryDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

/** Bulk delete, opened from the history list's menu: select, confirm, files, rows and cloud copies go. */
@RunWith(RobolectricTestRunner::class)
class HistoryDeleteActivityTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Records.newProcess()
    }

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Follows the folder chain "SoundMeter", one device folder, then one backup folder; single()
     * fails if any level holds other than one entry.
     */
    private fun cloudTitles(repo: BackupRepository): List<String> = runBlocking {
        val drive = repo.driveClient!!
        val root = drive.listFiles(app, name = "SoundMeter")!!.single()
        val device = drive.listFiles(app, parentId = root.id)!!.single()
        val backup = drive.listFiles(app, parentId = device.id)!!.single()
        drive.listFiles(app, parentId = backup.id)!!.map { it.name!! }.sorted()
    }

    @Test
    fun selectedRecordsLoseTheirAudioRowsAndCloudCopies() {
        val street = Records.save(app, "Street", 1_000_000L, 5000, 40f, 50f, 60f, "50;60", null, null)
        Records.save(app, "Park", 2_000_000L, 5000, 40f, 50f, 60f, "50;60", null, null)
        val untitled = Records.save(app, null, 3_000_000L, 5000, 40f, 50f, 60f, null, null, null)
        // The audio path is read before deletion so its removal can be checked afterward.
        val streetAudio = File(Records.read(app, street).path)
        val repo = BackupRepository.getInstance(app)
        repo.setCloudAutoBackup(true)
        // Runs the backup to completion, so all three titles are stored before anything is
        // deleted.
        runBlocking { repo.backup(0L, null, null) }
        // The untitled record is stored under its formatted start time; both sides are sorted, so
        // order doesn't matter.
        assertEquals(listOf(DateUtils.formatDate(3_000_000L), "Park", "Street").sorted(), cloudTitles(repo))

        val list = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        shadowOf(list).clickMenuItem(R.id.menu_history_toolbar_jump_delete)
        val request = shadowOf(list).nextStartedActivityForResult
        val delete = Robolectric.buildActivity(HistoryDeleteActivity::class.java, request.intent).setup().get()
        val rows = delete.findViewById<RecyclerView>(R.id.history_delete_recycler_view)!!
        // More than three children means row 0 and all three record rows are laid out.
        await { rows.adapter != null && rows.childCount > 3 }
        val count = delete.findViewById<TextView>(R.id.history_delete_tv_title_number)!!

        // select all, then none, then the two older records (rows 2 and 3; row 1 is the newest)
        delete.findViewById<android.view.View>(R.id.history_delete_iv_select_all)!!.performClick()
        assertEquals("3", count.text.toString())
        delete.findViewById<android.view.View>(R.id.history_delete_iv_select_all)!!.performClick()
        assertEquals("0", count.text.toString())
        // Applies the pending adapter updates before the view holders are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        rows.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        rows.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals("2", count.text.toString())

        delete.findViewById<android.view.View>(R.id.history_delete_iv_delete)!!.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { delete.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(delete).resultCode)
        assertFalse(streetAudio.exists())
        // Only the untitled, newest record is left.
        assertEquals(listOf(untitled), HistoryDatabase.getInstance(app).getAllHistory().map { it.id })
        assertEquals(listOf(DateUtils.formatDate(3_000_000L)), cloudTitles(repo))

        // back on the list, only what is left shows (header row + one record)
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(delete).resultIntent)
        // Two items are row 0 plus the untitled record.
        assertEquals(2, list.findViewById<RecyclerView>(R.id.history_recycler_view)!!.adapter!!.itemCount)
    }

    @Test
    fun theListChangesOnlyOnTheMainThread() {
        // Three records starting at 1,000,000, 2,000,000 and 3,000,000 ms.
        for (start in 1..3) Records.save(app, "Street $start", start * 1_000_000L, 5000, 40f, 50f, 60f, null, null, null)
        val load = PausedExecutorService()
        // The list's load task is queued on this executor and does not run until runAll.
        ShadowPausedAsyncTask.overrideExecutor(load)
        val delete = Robolectric.buildActivity(HistoryDeleteActivity::class.java).setup().get()
        val rows = delete.findViewById<RecyclerView>(R.id.history_delete_recycler_view)!!
        val count = delete.findViewById<TextView>(R.id.history_delete_tv_title_number)!!
        val selectAll = delete.findViewById<android.view.View>(R.id.history_delete_iv_select_all)!!

        // select-all while the list is still loading selects nothing
        selectAll.performClick()
        // With no rows loaded yet, there is nothing to select.
        assertEquals("0", count.text.toString())
        load.runAll()
        await { rows.adapter != null }
        selectAll.performClick()
        assertEquals("3", count.text.toString())

        // the rows are deleted in the background (kept waiting on HistoryDatabase's instance lock
        // until the dialogs are handled); the list keeps its rows until the main thread takes the result
        synchronized(HistoryDatabase::class.java) {
            delete.findViewById<android.view.View>(R.id.history_delete_iv_delete)!!.performClick()
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Idling while the lock is held lets the main thread handle the dialog clicks while
            // the background delete stays blocked.
            shadowOf(Looper.getMainLooper()).idle()
        }
        val end = System.currentTimeMillis() + 10_000
        // Waits in real time until the background work posts to the main looper; the looper is not
        // idled here, so the posted result stays pending.
        while (shadowOf(Looper.getMainLooper()).isIdle) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
        // Still four items, row 0 plus three records, because the posted result has not run.
        assertEquals(4, rows.adapter!!.itemCount)
        // await idles the looper, which runs the posted result and lets the screen finish.
        await { delete.isFinishing }
    }
}

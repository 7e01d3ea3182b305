/*
 * Exercises RecordDetailActivity on one record saved in setUp(), 10 s long with levels from 30 to
 * 90. open() builds the activity with that record's id and waits in real time until the waveform
 * view shows. It fails after 10 s. Tests drive the screen with clicks, dialogs, seek bar changes
 * and scroll events. They read results back from the views, from the stored record through
 * Records.read, and from the private mediaPlayer field by reflection. ShadowMediaPlayer needs each
 * audio path registered with its length before the activity can play it, and setUp() does this for
 * the first path.
 */
package cn.fenvaro.tools.soundmeter.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.storage.DateUtils
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.backup.ui.activity.BackupsActivity
import cn.fenvaro.tools.soundmeter.views.MyHorizontalScrollView
import database.HistoryDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/** The record detail screen on a saved 10 s recording with 50 level samples (one per 200 ms). */
@RunWith(RobolectricTestRunner::class)
class RecordDetailActivityTest {
    private lateinit var app: Application
    private var id = 0
    /**
     * Kept so a test can take the activity through later lifecycle steps, such as the pause after
     * finish().
     */
    private lateinit var controller: ActivityController<RecordDetailActivity>
    // 50 + i % 10 dB, with the loudest sample (90) at 2 s and the quietest (30) at 6 s
    private val samples = List(50) { i -> if (i == 10) 90 else if (i == 30) 30 else 50 + i % 10 }

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Records.newProcess()
        // Saved with 30 and 90 as the minimum and maximum the screen shows, 10_000 ms as the
        // "00:10" duration, and the samples joined by ';'.
        id = Records.save(app, "Street", 1_700_000_000_000L, 10_000, 30f, 55f, 90f, samples.joinToString(";"), null, null)
        // Registering a 10_000 ms length for this path lets ShadowMediaPlayer prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Records.read(app, id).path), ShadowMediaPlayer.MediaInfo(10_000, 0))
    }

    private fun open(): RecordDetailActivity {
        controller = Robolectric.buildActivity(RecordDetailActivity::class.java,
            Intent(app, RecordDetailActivity::class.java).putExtra("id", id)).setup()
        val a = controller.get()
        val end = System.currentTimeMillis() + 10_000
        // The waveform view is not yet visible right after setup(). Each pass sleeps 20 ms of real
        // time and runs the main looper, and check() fails with "no waveform" once 10 s have
        // passed.
        while (a.findViewById<View>(R.id.record_detail_rl_play_draw_view)!!.visibility != View.VISIBLE) {
            check(System.currentTimeMillis() < end) { "no waveform" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return a
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Reads the private mediaPlayer field through reflection, typed as nullable.
     */
    private fun player(a: RecordDetailActivity) =
        RecordDetailActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(a) as MediaPlayer?
    private fun marks() = Records.read(app, id).mark
    private fun dialogOk(text: String, edit: Int, ok: Int) {
        val d = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(edit)!!.setText(text)
        d.findViewById<View>(ok)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun seek(a: Activity, ms: Int) {
        val bar = a.findViewById<SeekBar>(R.id.record_detail_sb_play)!!
        // setProgress reports fromUser as false, so the listener is called here with true, as it
        // would be for a drag by the user.
        bar.progress = ms
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, ms, true)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun statsExtremesPlaybackFocusSeekAndScrubbing() {
        val a = open()
        assertEquals("Street", a.text(R.id.record_detail_tv_title))
        assertEquals("30.0", a.text(R.id.record_detail_tv_min))
        assertEquals("90.0", a.text(R.id.record_detail_tv_max))
        assertEquals(DateUtils.formatDate(1_700_000_000_000L), a.text(R.id.record_detail_tv_start_time))
        assertEquals("00:10", a.text(R.id.record_detail_tv_duration))
        assertEquals(app.getString(R.string.level_50), a.text(R.id.record_detail_tv_decibel_description))
        // The first sample is 50 + 0 % 10, so the current level reads 50dB before playback.
        assertEquals("50dB", a.text(R.id.record_detail_tv_current_db))
        // max and min marks were added and saved on open
        assertEquals("20,90,,,2;60,30,,,1;", marks())

        a.findViewById<View>(R.id.record_detail_iv_play_btn)!!.performClick()
        assertTrue(player(a)!!.isPlaying)
        val focus = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint)
        // The listener given with the AUDIOFOCUS_GAIN request pauses playback on AUDIOFOCUS_LOSS.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(player(a)!!.isPlaying)

        seek(a, 4_100)
        // 4_100 ms falls in sample 20 (4_100 / 200 rounded down), which is 50 + 20 % 10 = 50.
        // Hence the 50dB and the 00:04 clock.
        assertEquals(4_100, player(a)!!.currentPosition)
        assertEquals("00:04", a.text(R.id.record_detail_tv_play_start_time))
        assertEquals("50dB", a.text(R.id.record_detail_tv_current_db))

        // scrubbing the waveform while playing: it pauses, follows the scroll (40 ms a pixel) and plays on
        Thread.sleep(400) // taps closer than 300 ms apart are dropped
        a.findViewById<View>(R.id.record_detail_iv_play_btn)!!.performClick()
        assertTrue(player(a)!!.isPlaying)
        val scroll = a.findViewById<View>(R.id.record_detail_hor_scrollview)!!
        val t = SystemClock.uptimeMillis()
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertFalse(player(a)!!.isPlaying)
        // Touch-down has paused playback. 150 px maps to 6_000 ms, which is sample 6_000 / 200 =
        // 30, the quietest at 30 dB.
        scroll.scrollTo(150, 0)
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10f, 10f, 0))
        assertEquals(6_000, a.findViewById<SeekBar>(R.id.record_detail_sb_play)!!.progress)
        assertEquals("30dB", a.text(R.id.record_detail_tv_current_db))
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // it played on from 6 s to the end
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player(a)).state)
        // playing again releases the finished player before a new one plays
        val done = player(a)!!
        Thread.sleep(400)
        a.findViewById<View>(R.id.record_detail_iv_play_btn)!!.performClick()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(done).state)
        assertTrue(player(a)!!.isPlaying)
    }

    @Test
    fun aFlungWaveformRunsOnUntilItStopsBeforePlaybackGoesOn() {
        val a = open()
        val looper = shadowOf(Looper.getMainLooper())
        val t = SystemClock.uptimeMillis()
        // a ruler touched before anything listens to it takes the touch
        MyHorizontalScrollView(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))

        Thread.sleep(400) // taps closer than 300 ms apart are dropped, the last test's too
        a.findViewById<View>(R.id.record_detail_iv_play_btn)!!.performClick()
        val scroll = a.findViewById<MyHorizontalScrollView>(R.id.record_detail_hor_scrollview)!!
        // At 40 ms a pixel, 200 px puts the ruler at 8 s, and the negative fling then drives it
        // back toward the start.
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        scroll.scrollTo(200, 0)
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10f, 10f, 0))
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10f, 10f, 0))
        scroll.fling(-600)
        // frames draw the fling (about 16 ms apart) while playback stays paused
        val drawn = mutableListOf<Int>()
        // Each turn advances 16 ms and stops as soon as the player leaves PAUSED. Otherwise it
        // steps the scroller and records the position, for at most 100 frames.
        while (drawn.size < 100) {
            looper.idleFor(Duration.ofMillis(16))
            if (shadowOf(player(a)).state != ShadowMediaPlayer.State.PAUSED) break
            scroll.computeScroll()
            drawn.add(scroll.scrollX)
        }
        // the fling carried the ruler well back, and playback went on only once it had stood still
        assertTrue(drawn.toString(), drawn.size > 3 && drawn.last() < 150)
        assertEquals(drawn.toString(), drawn.last(), drawn[drawn.size - 3])
        // Ten seconds of looper time play the rest of the file to completion.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(player(a)).state)
        // leaving after playback finished releases the player
        val done = player(a)!!
        a.finish()
        controller.pause()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(done).state)
    }

    @Test
    fun renameRemarkAndMarks() {
        // A second record titled Park makes that title a duplicate, so the first rename is refused
        // with the repeat toast.
        Records.save(app, "Park", 1_600_000_000_000L, 5_000, 30f, 40f, 50f, null, null, null)
        val oldAudio = File(Records.read(app, id).path)
        val a = open()
        a.findViewById<View>(R.id.record_detail_iv_edit_title)!!.performClick()
        dialogOk("Park", R.id.dialog_name_et_name, R.id.dialog_name_tv_ok)
        assertEquals(app.getString(R.string.repeat), ShadowToast.getTextOfLatestToast())
        // A title containing a slash is refused with save_error, and the stored title is still
        // Street after both refusals.
        dialogOk("a/b", R.id.dialog_name_et_name, R.id.dialog_name_tv_ok)
        assertEquals(app.getString(R.string.save_error), ShadowToast.getTextOfLatestToast())
        assertEquals("Street", Records.read(app, id).title)

        Thread.sleep(400) // taps closer than 300 ms apart are dropped
        a.findViewById<View>(R.id.record_detail_iv_edit_title)!!.performClick()
        dialogOk("Corner", R.id.dialog_name_et_name, R.id.dialog_name_tv_ok)
        val renamed = Records.read(app, id)
        assertEquals("Corner", renamed.title)
        // Renaming moves the audio to the new title plus .amr in the same folder and removes the
        // old file. It also sets RESULT_OK on the activity.
        assertEquals(File(oldAudio.parentFile, "Corner.amr").path, renamed.path)
        assertTrue(File(renamed.path).exists())
        assertFalse(oldAudio.exists())
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)

        Thread.sleep(400)
        a.findViewById<View>(R.id.record_detail_iv_remark_edit)!!.performClick()
        // The remark uses the name dialog's layout ids and shows on screen as well as in the
        // record.
        dialogOk("windy", R.id.dialog_name_et_name, R.id.dialog_name_tv_ok)
        assertEquals("windy", Records.read(app, id).remark)
        assertEquals("windy", a.text(R.id.record_detail_tv_remark))

        // a mark at 4.1 s snaps to its 200 ms sample (4.0 s, 50 dB)
        seek(a, 4_100)
        Thread.sleep(400)
        a.findViewById<View>(R.id.record_detail_iv_mark)!!.performClick()
        dialogOk("door", R.id.dialog_mark_et_mark, R.id.dialog_mark_tv_ok)
        // In each mark the first field is the time in tenths of a second, so 2 s, 4.0 s and 6 s
        // give 20, 40 and 60. The level and the note follow. The new mark sorts between the max
        // and the min mark by time.
        assertEquals("20,90,,,2;40,50,door,,0;60,30,,,1;", marks())
        val list = a.findViewById<RecyclerView>(R.id.record_detail_mark_recycle_view)!!
        shadowOf(Looper.getMainLooper()).idle()
        // Position 1 is the door mark, between the max mark at 0 and the min mark at 2.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.item_mark_iv_edit)!!.performClick()
        dialogOk("gate", R.id.dialog_mark_et_mark, R.id.dialog_mark_tv_ok)
        assertEquals("20,90,,,2;40,50,gate,,0;60,30,,,1;", marks())
        // a note with a comma and a semicolon reads back whole when the record opens again
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.item_mark_iv_edit)!!.performClick()
        dialogOk("gate, left; shut", R.id.dialog_mark_et_mark, R.id.dialog_mark_tv_ok)
        // A second activity reads the record from storage. The comma and semicolon come back as
        // fullwidth U+FF0C and U+FF1B, which leaves the ',' and ';' separators of the mark string
        // unambiguous.
        val again = open().findViewById<RecyclerView>(R.id.record_detail_mark_recycle_view)!!
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("gate\uFF0C left\uFF1B shut",
            again.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.item_mark_tv_notes)!!.text.toString())
        // list still belongs to the first activity. Its delete goes through a confirmation dialog
        // that is given 300 ms to appear.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.item_mark_iv_edit)!!.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_mark_tv_delete)!!.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("20,90,,,2;60,30,,,1;", marks())

        // tapping the max mark plays from 2 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(renamed.path), ShadowMediaPlayer.MediaInfo(10_000, 0))
        // The rename moved the audio, so the MediaInfo just added for its new path is what lets it
        // play.
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(player(a)!!.isPlaying)
        // The max mark's 20 tenths become a pending seek to 2_000 ms on the new player.
        assertEquals(2_000, shadowOf(player(a)).pendingSeek)
    }

    @Test
    fun shareAudioOrDetailsAndBackupReadsTheRecordAgain() {
        val a = open()
        val menu = a.findViewById<Toolbar>(R.id.record_detail_toolbar)!!.menu
        menu.performIdentifierAction(R.id.record_detail_menu_share, 0)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_audio_share)!!.performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("audio/*", send.type)
        assertEquals(a.packageName + ".fileprovider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)

        menu.performIdentifierAction(R.id.record_detail_menu_share, 0)
        // The other option opens ShareActivity for the same record id.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_photo_share)!!.performClick()
        val details = shadowOf(a).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, details.component!!.className)
        assertEquals(id, details.getIntExtra("id", 0))

        menu.performIdentifierAction(R.id.menu_backup_restore, 0)
        // Backup and restore starts BackupsActivity for a result. A RESULT_OK while the record is
        // unchanged leaves the screen open.
        val backup = shadowOf(a).nextStartedActivityForResult
        assertEquals(BackupsActivity::class.java.name, backup.intent.component!!.className)
        shadowOf(a).receiveResult(backup.intent, Activity.RESULT_OK, null)
        assertFalse(a.isFinishing)
        // a restore changed the record meanwhile: the screen says so and closes
        HistoryDatabase.getInstance(app).deleteHistory(id)
        shadowOf(a).receiveResult(backup.intent, Activity.RESULT_OK, null)
        assertEquals(app.getString(R.string.data_modified), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        assertNotNull(backup)
    }
}

/*
 * Drives HistoryActivity against records written with Records.save, after Records.newProcess runs
 * before each test. rows idles the main looper before returning the RecyclerView, so posted
 * adapter updates apply first, and name reads a row's title. Row 0 is never a record; records
 * start at position 1. Tests send the broadcasts that refresh the list, open search from the
 * toolbar menu, and follow taps and long presses into the detail and bulk-delete screens. The
 * delete result is handed back with receiveResult.
 */
package cn.fenvaro.tools.soundmeter.activity

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.storage.DateUtils
import cn.fenvaro.tools.soundmeter.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The history list: newest first, search with highlight, tap to the detail, refresh, long-press delete. */
@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Records.newProcess()
    }

    /**
     * The idle runs before the view is returned, so callers see the adapter after pending updates.
     */
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.history_recycler_view)!!.also {
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * The !! fails fast when no holder exists at that position, such as when the list has fewer
     * rows.
     */
    private fun name(a: Activity, position: Int) = rows(a).findViewHolderForAdapterPosition(position)!!
        .itemView.findViewById<TextView>(R.id.item_tv_name)!!.text

    @Test
    fun emptyHistoryShowsThePanelAndASavedRecordAppearsByItself() {
        val a = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.history_ll_no_history)!!.visibility)
        assertEquals(View.GONE, rows(a).visibility)

        // 65,000 ms is 65 s, shown below as "01:05"; the minimum 40.7 shows as "40", truncated
        // rather than rounded.
        Records.save(app, "Street", 1_000_000L, 65_000, 40.7f, 55f, 80f, null, null, null)
        // the recorder service's broadcast after a save
        a.sendBroadcast(Intent("fenvaro.app.tools.soundmeter.noisedetector.broadcast")
            .putExtra("is_change_ui", 4).putExtra("is_pro_version", false))
        // Broadcast delivery runs on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, rows(a).visibility)
        assertEquals("Street", name(a, 1).toString())
        val row = rows(a).findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("01:05", row.findViewById<TextView>(R.id.item_tv_duration)!!.text.toString())
        assertEquals("40", row.findViewById<TextView>(R.id.item_tv_min_value)!!.text.toString())
    }

    @Test
    fun aRefreshKeepsTheOpenSearch() {
        val street = Records.save(app, "Street", 1_000_000L, 5_000, 40f, 50f, 60f, null, null, null)
        val a = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        shadowOf(a).clickMenuItem(R.id.menu_history_toolbar_search)
        a.findViewById<EditText>(R.id.history_et_search)!!.setText("street")
        Records.save(app, "Park", 2_000_000L, 5_000, 40f, 50f, 60f, null, null, null)
        // the recorder service's broadcast after a save, and the file list's own refresh
        for (refresh in listOf(Intent("fenvaro.app.tools.soundmeter.noisedetector.broadcast")
            .putExtra("is_change_ui", 4).putExtra("is_pro_version", false), Intent("refresh_file_list_broadcast"))) {
            a.sendBroadcast(refresh)
            // Each refresh must keep the filter: two items are row 0 plus the one "Street" match,
            // with Park left out.
            assertEquals(2, rows(a).adapter!!.itemCount)
            assertEquals("Street", name(a, 1).toString())
        }
        rows(a).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The tapped row's record id travels as the "id" extra.
        assertEquals(street, shadowOf(a).nextStartedActivityForResult.intent.getIntExtra("id", 0))
    }

    @Test
    fun listSearchTapAndLongPressDelete() {
        val street = Records.save(app, "Street noise", 1_000_000L, 5_000, 40f, 50f, 60f, null, null, null)
        Records.save(app, "Office", 3_000_000L, 5_000, 40f, 50f, 60f, null, null, "near the NOISY printer")
        Records.save(app, null, 2_000_000L, 5_000, 40f, 50f, 60f, null, null, null)
        val a = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        // newest first, an untitled record under its start time
        assertEquals(listOf("Office", DateUtils.formatDate(2_000_000L), "Street noise"), (1..3).map { name(a, it).toString() })

        // search by title or remark; the match in the title is highlighted
        shadowOf(a).clickMenuItem(R.id.menu_history_toolbar_search)
        val search = a.findViewById<EditText>(R.id.history_et_search)!!
        // Surrounding spaces are trimmed and case is ignored: three items are row 0, "Street
        // noise" by title and "Office" by its remark "NOISY".
        search.setText(" Noi ")
        assertEquals(3, rows(a).adapter!!.itemCount)
        val title = name(a, 2) as Spanned
        assertEquals("Street noise", title.toString())
        val span = title.getSpans(0, title.length, ForegroundColorSpan::class.java).single()
        // "Street " is 7 characters, so the highlight on "noise" begins at index 7.
        assertEquals(7, title.getSpanStart(span))
        search.setText("nothing like it")
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.history_tv_search_empty)!!.visibility)
        search.setText("street")

        // a tap opens the detail of the record shown
        rows(a).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // nextStartedActivityForResult removes the intent it returns, so the long press below
        // yields its own intent.
        val detail = shadowOf(a).nextStartedActivityForResult
        assertEquals(RecordDetailActivity::class.java.name, detail.intent.component!!.className)
        assertEquals(street, detail.intent.getIntExtra("id", 0))

        // a long press opens bulk delete with that record checked
        rows(a).findViewHolderForAdapterPosition(1)!!.itemView.performLongClick()
        val delete = shadowOf(a).nextStartedActivityForResult
        assertEquals(HistoryDeleteActivity::class.java.name, delete.intent.component!!.className)
        val d = Robolectric.buildActivity(HistoryDeleteActivity::class.java, delete.intent).setup().get()
        // One 10-second deadline covers both waits below.
        val end = System.currentTimeMillis() + 10_000
        // The adapter is set only after a background load, so the loop sleeps real time and idles
        // the looper.
        while (d.findViewById<RecyclerView>(R.id.history_delete_recycler_view)!!.adapter == null) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The long-pressed record is already selected, so the count reads 1.
        assertEquals("1", d.findViewById<TextView>(R.id.history_delete_tv_title_number)!!.text.toString())
        d.findViewById<View>(R.id.history_delete_iv_delete)!!.performClick()
        (org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The screen finishes only after the deletion completes.
        while (!d.isFinishing) {
            check(System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // back on the list with the search still open: the filter is applied again
        shadowOf(a).receiveResult(delete.intent, Activity.RESULT_OK, shadowOf(d).resultIntent)
        // "Street noise" was the only match, so once it is gone the list hides and the
        // empty-search panel shows.
        assertEquals(View.GONE, rows(a).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.history_tv_search_empty)!!.visibility)
        search.setText("")
        assertEquals(listOf("Office", DateUtils.formatDate(2_000_000L)), (1..2).map { name(a, it).toString() })
        // The record's row is gone from storage too, not just from the list.
        assertTrue(Records.read(app, street) == null)
    }
}

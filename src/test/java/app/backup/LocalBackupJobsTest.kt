package app.backup

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Looper
import android.provider.MediaStore
import cn.fenvaro.tools.soundmeter.backup.ui.activity.BackupsActivity
import cn.fenvaro.tools.soundmeter.models.History
import cn.fenvaro.tools.soundmeter.models.HistoryModel
import com.google.gson.Gson
import database.HistoryDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tasks.Companion
import tasks.RestoreTask
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Backup of all records to a .SoundMeter archive and restore from it, as the backup screen runs them. */
@RunWith(RobolectricTestRunner::class)
class LocalBackupJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Looked up again on every access rather than held in a field.
     */
    private val db get() = HistoryDatabase.getInstance(app)

    /**
     * The id is set both on the model and inside its JSON.
     */
    private fun put(id: Int, title: String, path: String) = db.insertHistory(HistoryModel().apply {
        this.id = id
        historyJson = Gson().toJson(History().apply { this.id = id; this.title = title; this.path = path })
    })

    /**
     * Reads a record's title back by parsing the JSON stored under that id.
     */
    private fun title(id: Int) = Gson().fromJson(db.findById(id).historyJson, History::class.java).title

    /** A task that is never cancelled, for the jobs that poll it. */
    @Suppress("DEPRECATION")
    private val running = object : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? = null
    }

    /** The Downloads collection: an insert names the one item whose stream the test registers. */
    class Downloads : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every insert returns the same ITEM uri whatever the values, so the backup's output lands
         * in the stream each test registers for ITEM.
         */
        override fun insert(uri: Uri, values: ContentValues?) = ITEM
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(uri: Uri): String? = null

        companion object {
            val ITEM: Uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 7)
        }
    }

    @Test
    fun archiveRestoreMergesRecordsByIdAndWritesTheAudioBack() {
        // Three known bytes, so the restore can be checked by comparing content.
        val audio = File(app.getExternalFilesDir("sound_meter"), "rec1.mp3").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        put(1, "Street", audio.path)

        // Above API 28 the archive goes to Downloads/SoundMeter/backup through MediaStore.
        val archive = File(BackupFiles.publicBackupDir, "b.SoundMeter").apply { parentFile!!.mkdirs() }
        // Registers the provider under the MediaStore authority, so the resolver's inserts into
        // Downloads reach it.
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        // The backup's bytes end up in archive, which the restore later reads.
        shadowOf(app.contentResolver).registerOutputStream(Downloads.ITEM, FileOutputStream(archive))
        val progress = mutableListOf<Int>()
        @Suppress("DEPRECATION")
        val running = object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? = null
        }
        BackupManager.createBackup("b", { progress.add(it) }, running)
        // Success means the last report is 100 and no -1 appears anywhere.
        assertEquals(100, progress.last())
        assertFalse(progress.contains(-1))
        assertTrue(archive.length() > 0)

        // Deleting the audio, retitling record 1 and adding record 2, which is not in the archive,
        // make the restore's effects visible. Record 1 gets its old title back, record 2 stays,
        // and the audio file is written again.
        audio.delete()
        db.updateHistory(1, HistoryModel().apply {
            historyJson = Gson().toJson(History().apply { id = 1; title = "Changed"; path = audio.path })
        })
        put(2, "Kept", File(audio.parentFile, "rec2.mp3").path)

        var finished: Boolean? = null
        val task = RestoreTask(app, archive, object : Companion.OnRestoreListener {
            override fun onRestoreProgress(percentage: Int) {}
            override fun onRestoreFinished(success: Boolean) { finished = success }
        }).execute()
        // get waits for the background work. Idling the main looper then runs the listener
        // callbacks posted to the main thread, before finished is checked.
        task.get()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(true, finished)
        assertEquals("Street", title(1))
        assertEquals("Kept", title(2))
        assertTrue(byteArrayOf(1, 2, 3).contentEquals(audio.readBytes()))
    }

    @Test
    fun aBackupWhoseCopyToDownloadsFailsEndsFailed() {
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        // Every write throws, so the copy into Downloads fails.
        shadowOf(app.contentResolver).registerOutputStream(Downloads.ITEM, object : OutputStream() {
            override fun write(b: Int) = throw IOException("storage full")
        })
        val progress = mutableListOf<Int>()
        BackupManager.createBackup("c", { progress.add(it) }, running)
        assertEquals(-1, progress.last())
    }

    @Test
    fun aSmallArchiveRestoresWithoutDividingByZero() {
        val dir = File(app.cacheDir, "tiny").apply { mkdirs() }
        // A single record file named by its id is the smallest input the restore can process.
        File(dir, "5.json").writeText(Gson().toJson(History().apply { id = 5; title = "T" }))
        val seen = mutableListOf<Int>()
        @Suppress("DEPRECATION")
        val running = object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? = null
        }
        // Even with one file, the restore returns true and its last progress report is 100.
        assertTrue(BackupRestorer.restoreFromDirectory(dir, { seen.add(it) }, running))
        assertEquals("T", title(5))
        assertEquals(100, seen.last())
    }

    @Test
    fun aSoundMeterFileOpenedFromAnotherAppIsImportedIntoTheHistory() {
        val shared = File(app.cacheDir, "shared.SoundMeter")
        // A minimal archive: a folder entry and one record's JSON under it, with no audio.
        ZipOutputStream(FileOutputStream(shared)).use {
            it.putNextEntry(ZipEntry("shared/"))
            it.putNextEntry(ZipEntry("shared/6.json"))
            it.write(Gson().toJson(History().apply { id = 6; title = "Imported" }).toByteArray())
            it.closeEntry()
        }
        // Opening the file's uri with ACTION_VIEW starts the import; the import runs off the main
        // thread.
        Robolectric.buildActivity(BackupsActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(shared))).setup()
        // Polls for up to 10 seconds and idles the main looper on each pass, so work posted back
        // to it can complete.
        val end = System.currentTimeMillis() + 10_000
        while (db.findById(6) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals("Imported", title(6))
    }

    @Test
    fun anImportThatCannotBeReadOrIsCutShortEndsFailed() {
        val bytes = ByteArrayOutputStream()
        // cut first holds the byte count after the entry header, then the midpoint between that
        // count and the count after the entry closes. For example, 80 and 140 give 110.
        var cut = 0
        ZipOutputStream(bytes).use {
            it.putNextEntry(ZipEntry("cut/"))
            it.putNextEntry(ZipEntry("cut/7.json"))
            // The archive ends in the middle of the record's compressed data.
            cut = bytes.size()
            it.write(Gson().toJson(History().apply { id = 7; title = "Cut" }).toByteArray())
            it.closeEntry()
            cut = (cut + bytes.size()) / 2
        }
        // Keeps only the first cut bytes, so the entry's data and the rest of the archive are
        // missing.
        val cutShort = File(app.cacheDir, "cut.SoundMeter").apply { writeBytes(bytes.toByteArray().copyOf(cut)) }
        // The first file is never created, so it cannot be read at all.
        for (file in listOf(File(app.cacheDir, "gone.SoundMeter"), cutShort)) {
            val seen = mutableListOf<Int>()
            // Both cases must return false and end with a -1 progress report.
            assertFalse(IntentImporter.importFromIntent(Intent(Intent.ACTION_VIEW, Uri.fromFile(file)), { seen.add(it) }, running))
            assertEquals(-1, seen.lastOrNull())
        }
    }
}

/*
 * Runs BackupRepository's cloud jobs against the drive client of a repository built by
 * RepositoryFactory, under a plain Application. Each test seeds HistoryDatabase through record(),
 * then starts a queued auto backup, a full backup or a restore. Afterwards it checks the success
 * and failure tables in AudioBackupDatabaseInfo and the folder tree on the drive. Queued jobs
 * finish in the background, so their results are polled with await().
 */
package cn.fenvaro.tools.soundmeter.backup.repository

import android.app.Activity
import android.app.Application
import cn.fenvaro.tools.soundmeter.backup.database.AudioBackupDatabaseInfo
import cn.fenvaro.tools.soundmeter.models.History
import cn.fenvaro.tools.soundmeter.models.HistoryModel
import com.google.gson.Gson
import database.HistoryDatabase
import kotlinx.coroutines.runBlocking
import model.BackupEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** The cloud backup jobs through BackupRepository as the screens call it, on the folder drive. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudBackupJobsTest {
    private lateinit var app: Application
    private lateinit var repo: BackupRepository
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // Each test gets a new repository from the factory rather than the shared instance.
        repo = RepositoryFactory.createRepository(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * A null audio leaves the path pointing at a file that does not exist, which is how the
     * failure test makes a backup fail. startTime is offset by the id so each record's time
     * differs.
     */
    private fun record(id: Int, title: String, audio: ByteArray?): File {
        val file = File(app.filesDir, "sound_meter/rec$id.mp3")
        if (audio != null) file.apply { parentFile!!.mkdirs(); writeBytes(audio) }
        val history = History().apply {
            this.id = id; this.title = title; path = file.path; startTime = 1_700_000_000_000L + id; duration = 5000
        }
        HistoryDatabase.getInstance(app).insertHistory(HistoryModel().apply {
            this.id = id; historyJson = Gson().toJson(history)
        })
        return file
    }

    /**
     * Reads the audio_id column of one backup table. moveToNext runs before each getLong because
     * the cursor starts before the first row, so rows for ids 1 and 2 give [1, 2].
     */
    private fun rows(table: String): List<Long> =
        AudioBackupDatabaseInfo.getInstance(app).openHelper.readableDatabase
            .query("select audio_id from $table").use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }

    /**
     * Polls every 50 ms for up to 15 seconds and fails with the given label on timeout.
     */
    private fun await(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(50)
        }
    }

    /** The record folders: SoundMeter / <device> / <backup name> / <title>. */
    private fun recordFolders(): List<BackupEntry> = runBlocking {
        // single() asserts exactly one folder at each of the three upper levels, so a second
        // device or backup folder fails the test.
        val drive = repo.driveClient!!
        val root = drive.listFiles(app, name = "SoundMeter")!!.single()
        val device = drive.listFiles(app, parentId = root.id)!!.single()
        val backup = drive.listFiles(app, parentId = device.id)!!.single()
        drive.listFiles(app, parentId = backup.id)!!
    }

    private fun folderFiles(folder: BackupEntry) = runBlocking { repo.driveClient!!.listFiles(app, parentId = folder.id)!! }

    private fun download(entry: BackupEntry) = runBlocking { repo.driveClient!!.downloadFile(app, entry.id)!!.toByteArray() }

    @Test
    fun savedRecordIsBackedUpWithItsHistoryAndAudioAndASuccessRow() {
        val audio = byteArrayOf(1, 2, 3, 4)
        record(1, "Street", audio)
        repo.setCloudAutoBackup(true)

        // With auto backup on, queueing record 1 must end in exactly one success row, for id 1.
        repo.queueAutoBackup(activity, 1)
        await("success row") { rows("audio_cloud_backup_success") == listOf(1L) }

        val folder = recordFolders().single()
        assertEquals("Street", folder.name)
        // The folder's description must end in _1, the record's id, and history.json inside it
        // must deserialize to a HistoryModel with id 1.
        assertTrue(folder.description!!.endsWith("_1"))
        val files = folderFiles(folder).associateBy { it.name }
        assertEquals(1, Gson().fromJson(String(download(files.getValue("history.json"))), HistoryModel::class.java).id)
        assertTrue(audio.contentEquals(download(files.getValue("rec1.mp3"))))
        assertEquals(emptyList<Long>(), rows("audio_cloud_backup_failure"))
    }

    @Test
    fun autoBackupOffQueuesNothing() {
        record(1, "Street", byteArrayOf(1))
        repo.queueAutoBackup(activity, 1)
        // setCloudAutoBackup was not called, so nothing may be queued; after a short wait the
        // drive must have no SoundMeter root.
        Thread.sleep(300)
        assertNull(runBlocking { repo.driveClient!!.listFiles(app, name = "SoundMeter") }!!.firstOrNull())
    }

    @Test
    fun failedBackupLeavesAFailureRowAndIsRetriedOnTheNextRun() {
        // Record 2 has no audio file, so its backup must leave a failure row for id 2.
        val missing = record(2, "Park", null)
        repo.setCloudAutoBackup(true)
        repo.queueAutoBackup(activity, 2)
        await("failure row") { rows("audio_cloud_backup_failure") == listOf(2L) }

        // Once its file exists, queueing only record 3 must also back up record 2 and clear its
        // failure row, so a failed record is retried by the next run.
        missing.parentFile!!.mkdirs()
        missing.writeBytes(byteArrayOf(9))
        record(3, "Hall", byteArrayOf(7))
        repo.queueAutoBackup(activity, 3)
        await("both backed up") { rows("audio_cloud_backup_success").sorted() == listOf(2L, 3L) }
        assertEquals(emptyList<Long>(), rows("audio_cloud_backup_failure"))
        assertEquals(setOf("Park", "Hall"), recordFolders().map { it.name }.toSet())
    }

    @Test
    fun deletingARecordDeletesItsCloudFolder() {
        record(1, "Street", byteArrayOf(1))
        record(2, "Park", byteArrayOf(2))
        repo.setCloudAutoBackup(true)
        repo.queueAutoBackup(activity, 1)
        repo.queueAutoBackup(activity, 2)
        await("backed up") { rows("audio_cloud_backup_success").size == 2 }

        // Deleting by title must remove only that record's folder.
        repo.deleteCloudBackup("Street")
        assertEquals(listOf("Park"), recordFolders().map { it.name })
    }

    @Test
    fun cloudRestoreBringsRecordsBackIntoHistoryWithTheirAudio() {
        val audio = byteArrayOf(5, 6, 7)
        val file = record(4, "Market", audio)
        // After a full backup, the record's row and audio file are removed so the restore has to
        // bring both back.
        runBlocking { repo.backup(0L, null, null) }
        HistoryDatabase.getInstance(app).deleteHistory(4)
        file.delete()

        // The restore dialog: walk to this device's backup folder, list it, restore what is picked.
        val picked = runBlocking {
            // The callback stores the folder that autoLoadCloudRestorePath reaches as the current
            // restore directory, and refreshCloudRestoreFiles then lists that directory.
            repo.autoLoadCloudRestorePath { repo.setCurrentRestoreDirectory(it) }
            repo.refreshCloudRestoreFiles()
        }!!
        assertEquals(listOf("Market"), picked.map { it.name })
        assertTrue(runBlocking { repo.restoreCloudFiles(false, picked, null, null) })

        val restored = HistoryDatabase.getInstance(app).findById(4)
        assertNotNull(restored)
        assertEquals("Market", Gson().fromJson(restored.historyJson, History::class.java).title)
        // The audio must come back at the same path the record held.
        assertTrue(audio.contentEquals(file.readBytes()))
    }

    @Test
    fun backupAllRemovesCloudFoldersOfRecordsNoLongerKept() {
        record(1, "Street", byteArrayOf(1))
        record(2, "Park", byteArrayOf(2))
        runBlocking { repo.backup(0L, null, null) }
        assertEquals(setOf("Street", "Park"), recordFolders().map { it.name }.toSet())

        // After record 2 is removed, a second full backup must delete its folder, and the progress
        // callback's second argument must end at 100.
        HistoryDatabase.getInstance(app).deleteHistory(2)
        val steps = mutableListOf<Int>()
        runBlocking { repo.backup(0L, { _, current, _ -> steps.add(current) }, null) }
        assertEquals(listOf("Street"), recordFolders().map { it.name })
        assertEquals(100, steps.last())
    }
}

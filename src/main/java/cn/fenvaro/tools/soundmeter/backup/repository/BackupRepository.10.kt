package cn.fenvaro.tools.soundmeter.backup.repository

import account.AccountSession
import android.accounts.Account
import android.app.Application
import backup.BackupEntry
import backupentity.AudioCloudBackupFailure
import backupentity.AudioCloudBackupSuccess
import backupstore.AudioCloudBackupDatabase
import app.clouddrive.CloudDriveDelegate
import cn.fenvaro.tools.soundmeter.models.History
import com.google.gson.Gson
import app.storage.DateUtils
import database.HistoryDatabase
import java.text.SimpleDateFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

// This excerpt shows part of the BackupRepository class. It holds the cloud backup
// records, the backup device name and sign-in checks, and the routines that compare
// the cloud backup folder with the local history.
// Members used here but declared in other parts:
// private fun getPreferences(): SharedPreferences
// fun setBackupDeviceUuid(value: String)
class BackupRepository(
    private val application: Application
) {

    private var accountSession: AccountSession? = null
    private var backupFolder: BackupEntry? = null
    private var fileList: List<BackupEntry>? = null

    private var driveClient: CloudDriveDelegate? = null
    private val pendingItems: MutableList<BackupEntry> = mutableListOf()
    private var isDownloading = false

    suspend fun deleteFailureRecord(recordingId: Long) {
        withContext(Dispatchers.IO) {
            AudioCloudBackupDatabase.getInstance().failureDao().deleteByRecordingId(recordingId)
        }
    }

    suspend fun deleteSuccessRecord(recordingId: Long) {
        withContext(Dispatchers.IO) {
            AudioCloudBackupDatabase.getInstance().successDao().deleteByRecordingId(recordingId)
        }
    }

    fun isCloudAutoBackupEnabled(): Boolean = getPreferences().getBoolean("cloud_auto_backup", false)

    fun getBackupDeviceUuid(): String = getPreferences().getString("backup_device_uuid", "") ?: ""

    fun getBackupState(): BackupEntry? {
        return backupFolder
    }

    fun getAccount(): Account? {
        return accountSession?.account
    }

    fun getCachedFileCount(): Int {
        // Gives 0 until mergeRemoteHistory has listed the files.
        return fileList?.size ?: 0
    }

    fun initBackupDeviceUuid() {
        // Keeps an existing id. A new one uses a second-resolution timestamp in the default time
        // zone.
        if (getBackupDeviceUuid().isEmpty()) {
            setBackupDeviceUuid(
                "SoundMeter_" + SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis())
            )
        }
    }

    suspend fun markBackupFailed(recordingId: Long) {
        withContext(Dispatchers.IO) {
            // Removing the success row first means a recording never keeps both a success and a
            // failure row from these two calls. The recording id fills both key fields.
            deleteSuccessRecord(recordingId)
            AudioCloudBackupDatabase.getInstance().failureDao().insert(
                AudioCloudBackupFailure(recordingId, recordingId, System.currentTimeMillis())
            )
        }
    }

    suspend fun markBackupSucceeded(recordingId: Long) {
        withContext(Dispatchers.IO) {
            // Mirror of markBackupFailed: any failure row is cleared before the success row is
            // written.
            deleteFailureRecord(recordingId)
            AudioCloudBackupDatabase.getInstance().successDao().insert(
                AudioCloudBackupSuccess(recordingId, recordingId, System.currentTimeMillis())
            )
        }
    }

    fun isSignedIn(): Boolean {
        return accountSession?.isLoggedIn == true
    }

    suspend fun hasCloudBackup() = withContext(Dispatchers.IO) {
        val targetName = "SoundMeter"
        // Only the first folder named "SoundMeter" is followed. cancel() cancels this withContext
        // scope, so callers get a CancellationException rather than the false below.
        val result0 = driveClient?.fetchList(
            context = application,
            name = targetName,
            trashed = false
        ) {
            cancel()
        }
        if (result0 == null) {
            cancel("获取 VoiceRecorder 文件目录失败")
            return@withContext false
        }
        if (result0.isEmpty()) {
            return@withContext false
        }
        val result1 = driveClient?.fetchList(
            context = application,
            parent = result0[0].id,
            trashed = false
        ) {
            cancel()
        }
        if (result1 == null) {
            cancel("获取 设备 目录文件内容失败")
            return@withContext false
        }
        if (result1.isEmpty()) {
            return@withContext false
        }
        // Several entries under the SoundMeter folder make the layout ambiguous, so no backup is
        // reported.
        if (result1.size > 1) {
            return@withContext false
        }
        val result2 = driveClient?.fetchList(
            context = application,
            parent = result1[0].id,
            trashed = false
        ) {
            cancel()
        }
        if (result2 == null) {
            cancel("获取 设备 目录文件内容失败")
            return@withContext false
        }
        if (result2.isEmpty()) {
            return@withContext false
        }
        // True only when the first device folder holds exactly one entry.
        if (result2.size == 1) {
            return@withContext true
        }
        return@withContext false
    }

    // True when a backup file carries the title of a local history entry but another id.
    suspend fun hasConflictingBackups(files: List<BackupEntry>?) = withContext(Dispatchers.IO) {
        // Throws if the history store returns null. A null or empty file list yields false.
        val models = HistoryDatabase.getInstance(application).getAllHistory()
        files?.forEach { backupFile ->
            models!!.forEach { model ->
                val history = Gson().fromJson(model.historyJson, History::class.java)
                // A backup file matches a history entry by name: the title, or the formatted start
                // time when the title is null.
                if (backupFile.name == (history.title ?: DateUtils.formatDate(history.startTime))) {
                    val description = backupFile.description
                    // A file without a description counts as id 0.
                    val id = if (description == null) {
                        0
                    } else {
                        // The id is the text after the first "_" in the description, e.g. "rec_42"
                        // gives 42. With no "_" the whole string is parsed, and non-numeric text
                        // throws NumberFormatException.
                        description.substring(description.indexOf("_") + 1).toInt()
                    }
                    if (model.id != id) {
                        return@withContext true
                    }
                }
            }
        }
        false
    }

    suspend fun mergeRemoteHistory() = withContext(Dispatchers.IO) {
        val targetName = "SoundMeter"
        val result0 = driveClient?.fetchList(
            context = application,
            name = targetName,
            trashed = false
        ) {
            cancel()
        }
        if (result0 == null) {
            cancel("获取 VoiceRecorder 文件目录失败")
            return@withContext false
        }
        if (result0.isEmpty()) {
            return@withContext false
        }
        val result1 = driveClient?.fetchList(
            context = application,
            parent = result0[0].id,
            trashed = false
        ) {
            cancel()
        }
        if (result1 == null) {
            cancel("获取 设备 目录文件内容失败")
            return@withContext false
        }
        if (result1.isEmpty()) {
            return@withContext false
        }
        val result2 = driveClient?.fetchList(
            context = application,
            parent = result1[0].id,
            trashed = false
        ) {
            cancel()
        }
        if (result2 == null) {
            cancel("获取 设备 目录文件内容失败")
            return@withContext false
        }
        if (result2.isEmpty()) {
            return@withContext false
        }
        // Fourth level: the entries inside the first child of the device folder become the cached
        // file list.
        val result3 = driveClient?.fetchList(
            context = application,
            parent = result2[0].id,
            trashed = false
        ) {
            cancel()
        }
        if (result3 == null) {
            cancel("获取 设备 目录文件内容失败")
            return@withContext false
        } else {
            // getCachedFileCount reads this cache. It stays stale or null until a listing here
            // succeeds.
            fileList = result3.filterIsInstance<BackupEntry>()
        }
        val result = mutableListOf<History>()
        val models = HistoryDatabase.getInstance(application).getAllHistory()
        models!!.forEach {
            val model = Gson().fromJson(it.historyJson, History::class.java)
            result.add(model)
        }
        fileList?.forEach { backupFile ->
            models.forEach { model ->
                val history = Gson().fromJson(model.historyJson, History::class.java)
                if (backupFile.name == (history.title ?: DateUtils.formatDate(history.startTime))) {
                    val description = backupFile.description
                    val id = if (description == null) {
                        0
                    } else {
                        description.substring(description.indexOf("_") + 1).toInt()
                    }
                    if (model.id != id) {
                        // True means a same-named backup carries another id, the same test as
                        // hasConflictingBackups.
                        return@withContext true
                    }
                }
            }
        }

        false
    }
}

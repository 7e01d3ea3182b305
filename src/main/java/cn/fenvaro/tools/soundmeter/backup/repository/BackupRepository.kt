package cn.fenvaro.tools.soundmeter.backup.repository

import account.AccountSession
import android.accounts.Account
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import app.clouddrive.CloudDriveDelegate
import app.clouddrive.DriveServicePresenter
import app.result.ActivityResult
import app.storage.DateUtils
import app.storage.RecordFiles
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.backup.database.AudioBackupDatabaseInfo
import cn.fenvaro.tools.soundmeter.models.History
import cn.fenvaro.tools.soundmeter.models.HistoryModel
import com.google.api.client.http.ByteArrayContent
import com.google.api.client.http.FileContent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import database.HistoryDatabase
import drive.DriveFile
import entity.AudioCloudBackupFailure
import entity.AudioCloudBackupSuccess
import event.ProgressEvent
import java.io.File
import java.text.SimpleDateFormat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import model.BackupEntry
import org.greenrobot.eventbus.EventBus
import queue.BackupTask
import queue.BackupTaskQueue

/**
 * The constructor is internal, so code outside the module reaches the repository only through
 * getInstance, which builds it with RepositoryFactory.
 */
class BackupRepository internal constructor(internal val application: Application) {


    /**
     * Phase returned by getCloudRestoreState: restoreCloudFiles sets DOWNLOAD at the start of each
     * entry and RESTORE_FILE once an entry's record has been merged; NONE holds only until the
     * first restore.
     */
    enum class CloudRestoreState {
        NONE,
        DOWNLOAD,
        RESTORE_FILE
    }

    /**
     * Files found in the deepest folder by hasConflictingCloudFiles. It stays null until that walk
     * reaches the fourth level, and getCachedFileCount reads its size.
     */
    private var fileList: List<BackupEntry>? = null

    /**
     * Directories opened for the restore browser, each paired with its listed children, in the
     * order they were added. autoLoadCloudRestorePath appends a chain of them,
     * loadCloudRestorePath appends or inserts one, and refreshCloudRestoreFiles removes one and
     * reloads it. Entries are matched by directory name, not by id.
     */
    private val pendingItems = ArrayList<Pair<BackupEntry, List<BackupEntry>>>()

    /**
     * Holds the BackupTasks that backupWithPermission enqueues, keyed by id text; its listener is
     * attached in init.
     */
    private val taskQueue: BackupTaskQueue = BackupTaskQueue()

    /**
     * Restore directory chosen by the caller; currentRestoreDirectory returns it, and restore
     * lookups compare its name with the pendingItems entries.
     */
    private var backupFolder: BackupEntry? = null

    private var isDownloading: Boolean = false

    /**
     * Built in init with the drive.file scope; getAccount and isSignedIn read the signed-in state
     * from it.
     */
    private var accountSession: AccountSession?
    internal var driveClient: CloudDriveDelegate?

    // Stop request of a backup run (stopBackup sets it, backup clears it); isBackupStopped() reads it.
    private var isSyncing: Boolean = false

    // Stop request of a restore run: setRestoreStopped / isRestoreStopped().
    private var restoreStopped = false

    // Set while queueAutoBackup queues an automatic backup; the backup run's stop flag is apart.
    private var autoBackupRunning = false

    /**
     * Files of the deepest folder found by restoreFromCloud. While it is non-empty, the next
     * restoreFromCloud skips the four listings and restores this list. It is set back to null only
     * after restoreCloudFiles returns, so a run that stops right after listing leaves it set for
     * the next call.
     */
    private var cachedFiles: List<BackupEntry>? = null

    /**
     * Order matters: the session must be built before DriveServicePresenter receives it (hence the
     * !!), and the error and task listeners are attached before any method of this instance can
     * run.
     */
    init {
        val sessionBuilder = AccountSession.Builder()
        // The drive.file scope limits the app to files it created or was given, so every folder
        // walked below must have been made by this app.
        sessionBuilder.setScope("https://www.googleapis.com/auth/drive.file")
        sessionBuilder.setAppName("SoundMeter")
        accountSession = sessionBuilder.build()
        driveClient = CloudDriveDelegate.Builder()
            .withCloudDrivePresenter(DriveServicePresenter(application, accountSession!!)).build()
        driveClient?.attachListener(ErrorListener())
        taskQueue.setTaskListener(TaskListener())
    }

    private var restoreState: CloudRestoreState = CloudRestoreState.NONE

    /**
     * Runs BackupJob on Dispatchers.IO with the IO scope passed to run. parent is the device-model
     * folder and targetFolder is the UUID folder, while count is the value backup() got from
     * historyId.toInt(), forwarded unchanged through syncAutomaticBackup and backupToCloud.
     */
    private suspend fun syncFiles(
        parent: DriveFile,
        targetFolder: DriveFile,
        count: Int,
        progress: ((String, Int, Int) -> Unit)?,
        result: (() -> Unit)?
    ) = withContext(Dispatchers.IO) {
        BackupJob(progress, this@BackupRepository, parent, targetFolder, result, count).run(this)
    }

    /**
     * Puts the audio file at parent.path into directFile, and option and count only go to
     * progress. There are three outcomes: a file with the same name already exists, which is
     * reported and ends the call; another audio file exists, and the first one is renamed to the
     * local name; otherwise the local file is uploaded.
     */
    internal suspend fun uploadHistoryFile(
        parent: History,
        directFile: DriveFile,
        option: Int,
        count: Int,
        progress: ((String, Int, Int) -> Unit)?
    ): Unit = withContext(Dispatchers.IO) {

        // ScopeCancelOnError receives this IO scope so that a failed listing can cancel it. A null
        // result is also turned into cancellation, with a message.
        val list = driveClient?.listFiles(
            application, parentId = directFile.id, trashed = false, onError = ScopeCancelOnError(this)
        )
        if (list == null) {
            cancel("获取设备ID目录内的音频文件夹内容失败")
            return@withContext
        }

        val filePath = parent.path!!
        // Base name after the last '/', e.g. "/sdcard/rec/a.mp3" gives "a.mp3". With no '/',
        // lastIndexOf gives -1 and the whole path is kept.
        val fileName = filePath.substring(filePath.lastIndexOf("/") + 1)

        // The match is by name only, so a remote file with the same name counts as already
        // uploaded whatever its content.
        val exitFiles = list.filter { it is BackupEntry && !it.isFolder && it.name == fileName }
        if (exitFiles.isNotEmpty()) {
            progress?.invoke(
                String.format(application.getString(R.string.file_version_consistency_des), fileName),
                option,
                count
            )
            return@withContext
        }

        /**
         * 目录内已有其他版本的音频文件：更新第一个音频文件
         * 没有音频文件：直接创建上传
         **/
        val existFileList =
            list.filter { it is BackupEntry && !it.isFolder && (it.name.endsWith(".amr") || it.name.endsWith(".mp3") || it.name.endsWith(".3gpp")) }
        // Only names ending in .amr, .mp3 or .3gpp count as an earlier version, and the first one
        // in listing order is used. For example, with "old.amr" present and local "a.mp3", old.amr
        // becomes a.mp3 and any other audio files stay as they are.
        if (existFileList.isNotEmpty()) {
            progress?.invoke(
                String.format(application.getString(R.string.file_version_not_consistency_des), fileName),
                option,
                count
            )

            val id = existFileList[0].id

            // updateFile gets only a new name here, so the remote bytes stay those of the earlier
            // version.
            val afterList = driveClient?.updateFile(
                application,
                id,
                newName = fileName,
                onError = ScopeCancelOnError(this)
            )
            if (afterList == null) {
                cancel("更新 $fileName 文件内容失败")
                return@withContext
            }
            progress?.invoke(
                String.format(application.getString(R.string.file_updated_success_des), fileName),
                option,
                count
            )
            return@withContext
        }

        val file = File(parent.path)

        // A null type sets no content type on the upload of the local file.
        val mediaContent = FileContent(null, file)
        progress?.invoke(
            String.format(application.getString(R.string.upload_file_des), file.name),
            option,
            count
        )
        val prepareList = driveClient?.uploadFile(
            application,
            file.name,
            null,
            content = mediaContent,
            parentId = directFile.id,
            onError = ScopeCancelOnError(this)
        )
        if (prepareList == null) {
            cancel("创建 ${file.name} 文件失败")
            return@withContext
        }

        progress?.invoke(
            String.format(application.getString(R.string.upload_file_success_des), file.name),
            option,
            count
        )

    }

    /**
     * Runs SaveHistoryJob on Dispatchers.IO. BackupFolderSyncTask passes the record's folder as
     * dir and the record's display name (its title, or its formatted start time) as remoteFile.
     */
    internal suspend fun syncHistoryModel(
        dir: DriveFile,
        model: HistoryModel,
        parent: History,
        remoteFile: String,
        option: Int,
        count: Int,
        progress: ((String, Int, Int) -> Unit)?
    ) = withContext(Dispatchers.IO) {
        SaveHistoryJob(model, this@BackupRepository, remoteFile, dir, option, count, progress, parent).run()
    }

    // Backup settings store, created on first use.
    private val preferences: SharedPreferences by lazy {
        application.getSharedPreferences(
            "backup_preferences",
            Context.MODE_PRIVATE
        )
    }

    /**
     * Get preference value for cloud_auto_backup.
     *
     * @return True if cloud auto backup is enabled, false otherwise.
     */
    fun isCloudAutoBackupEnabled(): Boolean {
        return preferences.getBoolean("cloud_auto_backup", false)
    }

    /**
     * Set preference value for cloud_auto_backup.
     *
     * @param enabled True to enable cloud auto backup, false to disable.
     */
    fun setCloudAutoBackup(enabled: Boolean) {
        // apply() changes the in-memory value at once and writes to disk in the background, so
        // isCloudAutoBackupEnabled sees the new value immediately.
        preferences.edit().putBoolean("cloud_auto_backup", enabled).apply()
    }

    /**
     * Set preference value for backup_device_uuid.
     *
     * @param value The device UUID for backup.
     */
    fun setBackupDeviceUuid(value: String) {
        // Overwrites any stored UUID. initBackupDeviceUuid writes only when the stored value is
        // empty, so a value set here stays the backup folder name for later runs.
        preferences.edit().putString("backup_device_uuid", value).apply()
    }

    /**
     * Get the current restore directory.
     */
    val currentRestoreDirectory: DriveFile?
        get() = backupFolder

    /**
     * Set the current restore directory.
     *
     * @param backupFolder The DriveFile representing the current restore directory.
     */
    fun setCurrentRestoreDirectory(backupFolder: DriveFile?) {
        this.backupFolder = backupFolder
    }

    /**
     * Set the activity result callback.
     *
     * @param activityForResult The activity result to handle.
     * @param callback The callback to invoke.
     */
    fun setActivityResultCallback(activityForResult: ActivityResult, callback: (Boolean) -> Unit) {
        // The drive client decides the boolean; this method only forwards it to callback.
        driveClient?.handleActivityResult(
            application,
            activityForResult
        ) { result -> callback.invoke(result) }
    }

    /**
     * Passes the activity to the drive client.
     *
     * @param activity The activity to use.
     * @return The client's result, or false if there is no client.
     */
    suspend fun logout(activity: Activity?): Boolean {
        return activity?.let { driveClient?.logout(it) } ?: false
    }

    /**
     * Queues a cloud backup task for the given id.
     *
     * @param activity The activity to use for backup.
     * @param historyId The id of the backup task.
     */
    suspend fun backupAudio(activity: Activity, historyId: Long) {
        // Hands over the three EventBus posters. permission keeps its default of true, so every
        // recorded failure is queued again after this id.
        backupWithPermission(
            activity,
            historyId,
            postProgressNoFlag = PostProgressNoFlag::postProgress,
            postProgressTrue = PostProgressTrue::postProgress,
            postProgressFalse = PostProgressFalse::postProgress
        )
    }

    /**
     * Refresh the cloud restore files for the current directory.
     *
     * @return A list of refreshed cloud restore files for the current directory, or null.
     */
    suspend fun refreshCloudRestoreFiles(): List<DriveFile>? = withContext(Dispatchers.IO) {
        // Compares names, not ids, so when two pending directories share a name the first one is
        // taken.
        val fileList = pendingItems.filter {
            it.first.name == currentRestoreDirectory?.name
        }

        // 在fileList中获取文件夹的名字，如果等于currentRestoreDirectory的名字，继续执行loadCloudRestorePath()
        if (fileList.isNotEmpty()) {
            val pair = fileList.get(0)
            // 在pendingItems中获取pair的位置
            val index = pendingItems.indexOf(pair)
            // The pair is removed and reloaded at the same index, so the list keeps its order. For
            // example, with [root, device, uuid] and uuid current, index 2 is removed and the
            // fresh pair is inserted back at 2.
            pendingItems.removeAt(index)
            try {
                // If the reload returns null, the removed pair is not put back.
                return@withContext loadCloudRestorePath(pair.first, index)
            } catch (e: CancellationException) {
                // A CancellationException from the listing cancels this scope with the same
                // message before null is returned.
                cancel(e.message.toString())
                return@withContext null
            }
        }
        return@withContext null
    }

    /**
     * Loads the files of a directory and records them in the pending list.
     *
     * @param goal The DriveFile representing the directory to load.
     * @param index The position in the pending list, or -1 to append.
     * @return The DriveFiles in the directory, or null if they could not be loaded.
     */
    suspend fun loadCloudRestorePath(goal: DriveFile, index: Int = -1): List<DriveFile>? =
        withContext(Dispatchers.IO) {
            // A missing client and a failed listing both give null, and in both cases pendingItems
            // is left unchanged.
            val client = driveClient ?: return@withContext null
            val directoryFiles =
                client.listFiles(
                    application,
                    "files(id, name, mimeType, parents, description, trashed)",
                    parentId = goal.id,
                    trashed = false,
                    onError = ScopeCancelOnError(this)
                ) ?: return@withContext null
            // Drops every listed item that is not a DriveFile, nulls included.
            val driveFiles = directoryFiles.filterIsInstance<DriveFile>()
            Pair(goal, driveFiles).also {
                // -1 appends. Any other value inserts at that position, and an index greater than
                // the list size throws IndexOutOfBoundsException.
                if (index == -1) {
                    pendingItems.add(it)
                } else {
                    pendingItems.add(index, it)
                }
            }
            return@withContext driveFiles
        }

    /**
     * Queues a backup task for the given id if cloud auto backup is enabled and,
     * when [permission] is set, queues a task for every recorded backup failure.
     */
    suspend fun backupWithPermission(
        activity: Activity,
        historyId: Long,
        permission: Boolean = true,
        postProgressNoFlag: (Long) -> Unit,
        postProgressTrue: (Long) -> Unit,
        postProgressFalse: (Long) -> Unit
    ) {
        // With auto backup off, nothing is queued, not even historyId, and no events are posted.
        if (!isCloudAutoBackupEnabled()) {
            return
        }
        // This task's key is the history id as text. Tasks for failures below use the failure
        // row's id as key but back up the failure's audioId.
        taskQueue.enqueue(
            BackupTask(
                "$historyId",
                HistoryTaskLauncher(
                    historyId,
                    this,
                    activity,
                    postProgressNoFlag,
                    postProgressFalse,
                    postProgressTrue
                )
            )
        )
        // With permission set to false, only the task for historyId is queued.
        if (!permission) {
            return
        }
        // Every failure row is read, and none is skipped when its audioId equals historyId, so
        // that history can be enqueued again.
        val backupLog = AudioBackupDatabaseInfo.getInstance(application).getFailureDao()
        val failures = backupLog.getAllFailures()
        failures.forEach { failure ->
            taskQueue.enqueue(
                BackupTask(
                    "${failure.id}",
                    HistoryTaskLauncher(
                        failure.audioId,
                        this,
                        activity,
                        postProgressNoFlag,
                        postProgressFalse,
                        postProgressTrue
                    )
                )
            )
            // One no-flag event per requeued failure, carrying the failure row's id rather than
            // its audioId.
            postProgressNoFlag.invoke(failure.id)
        }
    }

    /**
     * auto backup to cloud
     */
    suspend fun autoCloudBackupAudio(
        historyId: Long,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        withContext(Dispatchers.IO) {
            try {
                // The logger is bound to this repository so it can check the stop flag while
                // printing.
                backup(historyId, ProgressLogger(this@BackupRepository)::logProgress, null)
                // Also reached when backup returns normally after a stop request or an early
                // return at the root-folder check.
                onSuccess.invoke()
            } catch (e: Exception) {
                // Any failure, not only a cancelled drive call, is reported as one.
                e.printStackTrace()
                onFailure.invoke()
            }
        }
    }

    /**
     * Lazy singleton with double-checked locking: the volatile field lets reads after creation
     * skip the lock.
     */
    companion object {
        @Volatile
        private var instance: BackupRepository? = null
        /**
         * The factory is used once and then set to null.
         */
        private var instanceFactory: ((Application) -> BackupRepository)? =
            RepositoryFactory

        fun getInstance(application: Application): BackupRepository {
            instance?.let {
                return it
            }
            return synchronized(this) {
                // The second null check inside the lock matters because the factory is dropped
                // after first use. Without it, a thread that lost the race would reach
                // instanceFactory!! and throw.
                instance ?: instanceFactory!!.invoke(application).also {
                    instance = it
                    instanceFactory = null
                }
            }
        }
    }

    /**
     * Deletes the failure rows for this recording and leaves the success table as it is.
     */
    suspend fun deleteFailureRecord(recordingId: Long) {
        withContext(Dispatchers.IO) {
            AudioBackupDatabaseInfo.getInstance(application).getFailureDao().deleteByAudioId(recordingId)
        }
    }

    suspend fun deleteSuccessRecord(recordingId: Long) {
        withContext(Dispatchers.IO) {
            AudioBackupDatabaseInfo.getInstance(application).getSuccessDao().deleteByAudioId(recordingId)
        }
    }

    /**
     * An empty string means no UUID is stored yet; initBackupDeviceUuid treats empty as unset.
     */
    fun getBackupDeviceUuid(): String = preferences.getString("backup_device_uuid", "") ?: ""

    fun getAccount(): Account? {
        return accountSession?.account
    }

    fun getCachedFileCount(): Int {
        // Gives 0 until hasConflictingCloudFiles has listed the files.
        return fileList?.size ?: 0
    }

    /**
     * Creates the UUID once, as "SoundMeter_" plus 14 digits of the device time in yyyyMMddHHmmss
     * form, using the default locale and time zone. Two devices set up in the same second get the
     * same folder name.
     */
    fun initBackupDeviceUuid() {
        if (getBackupDeviceUuid().isEmpty()) {
            setBackupDeviceUuid(
                "SoundMeter_" + SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis())
            )
        }
    }

    /**
     * The success row is deleted before the failure row is inserted, so after this call the
     * recording is in the failure table only. The recording id fills both of the first two fields
     * of the new row.
     */
    suspend fun markBackupFailed(recordingId: Long) {
        withContext(Dispatchers.IO) {
            deleteSuccessRecord(recordingId)
            AudioBackupDatabaseInfo.getInstance(application).getFailureDao().insertFailures(
                AudioCloudBackupFailure(recordingId, recordingId, System.currentTimeMillis())
            )
        }
    }

    /**
     * Mirror of markBackupFailed: the failure rows go first, then one success row with the
     * recording id in both id fields.
     */
    suspend fun markBackupSucceeded(recordingId: Long) {
        withContext(Dispatchers.IO) {
            deleteFailureRecord(recordingId)
            AudioBackupDatabaseInfo.getInstance(application).getSuccessDao().insertSuccesses(
                AudioCloudBackupSuccess(recordingId, recordingId, System.currentTimeMillis())
            )
        }
    }

    fun isSignedIn(): Boolean {
        // Comparing with true turns a null session into false.
        return accountSession?.isLoggedIn == true
    }

    /**
     * True only when the first "SoundMeter" match has exactly one child and that child has exactly
     * one child. For example, root → one device folder → one UUID folder gives true, while two
     * device folders give false at the second level.
     */
    suspend fun hasCloudBackup() = withContext(Dispatchers.IO) {
        val targetName = "SoundMeter"
        val result0 = driveClient?.listFiles(
            application,
            name = targetName,
            trashed = false
        ) {
            // The error lambda cancels this IO scope without a message; the null check below
            // cancels again with one.
            cancel()
        }
        if (result0 == null) {
            cancel("获取 VoiceRecorder 文件目录失败")
            return@withContext false
        }
        if (result0.isEmpty()) {
            return@withContext false
        }
        val result1 = driveClient?.listFiles(
            application,
            parentId = result0[0].id,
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
        if (result1.size > 1) {
            return@withContext false
        }
        val result2 = driveClient?.listFiles(
            application,
            parentId = result1[0].id,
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
        if (result2.size == 1) {
            return@withContext true
        }
        return@withContext false
    }

    // True when a backup file carries the title of a local history entry but another id.
    suspend fun hasConflictingBackups(files: List<BackupEntry>?) = withContext(Dispatchers.IO) {
        // A null result from getAllHistory throws NullPointerException at the !! below. Each row's
        // JSON is parsed again for every backup file, so the work grows with files × rows.
        val models = HistoryDatabase.getInstance(application).getAllHistory()
        files?.forEach { backupFile ->
            models!!.forEach { model ->
                val history = Gson().fromJson(model.historyJson, History::class.java)
                // A backup name matches a record by its title, or by its formatted start time when
                // the title is null.
                if (backupFile.name == (history.title ?: DateUtils.formatDate(history.startTime))) {
                    val description = backupFile.description
                    // A null description gives id 0, so an entry with a matching name and no
                    // description is a conflict for every record whose id is not 0.
                    val id = if (description == null) {
                        0
                    } else {
                        // The id is the text after the last "_" in the description (the device name
                        // may hold one), e.g. "rec_42" gives 42. With no "_" the whole string is
                        // parsed, and non-numeric text
                        // throws NumberFormatException.
                        description.substringAfterLast('_').toInt()
                    }
                    // Returns true at the first mismatch; equal names with equal ids are not a
                    // conflict.
                    if (model.id != id) {
                        return@withContext true
                    }
                }
            }
        }
        false
    }

    /**
     * Walks the first child at each level (root, device, date, UUID), stores the deepest listing
     * in fileList, then applies the same title and id test as hasConflictingBackups.
     */
    suspend fun hasConflictingCloudFiles() = withContext(Dispatchers.IO) {
        val targetName = "SoundMeter"
        val result0 = driveClient?.listFiles(
            application,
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
        val result1 = driveClient?.listFiles(
            application,
            parentId = result0[0].id,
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
        val result2 = driveClient?.listFiles(
            application,
            parentId = result1[0].id,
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
        val result3 = driveClient?.listFiles(
            application,
            parentId = result2[0].id,
            trashed = false
        ) {
            cancel()
        }
        if (result3 == null) {
            cancel("获取 设备 目录文件内容失败")
            return@withContext false
        } else {
            // fileList is replaced only when the fourth listing succeeds. The early returns above
            // leave the earlier value, so getCachedFileCount may report an older walk.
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
                        // Same parse as in hasConflictingBackups: the text after the last '_' must
                        // be numeric, or toInt throws NumberFormatException.
                        description.substringAfterLast('_').toInt()
                    }
                    if (model.id != id) {
                        return@withContext true
                    }
                }
            }
        }

        false
    }

    /**
     * Gives the same "manufacturer model" text that BackupFolderSyncTask and
     * autoLoadCloudRestorePath build inline, so folder names and lookups agree.
     */
    private fun getDeviceModel(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }

    // 在 record 目录下查找或创建以备份名命名的文件夹，再把文件同步进去
    private suspend fun backupToCloud(
        record: DriveFile,
        flag: Int,
        listener: ((String, Int, Int) -> Unit)?,
        onComplete: (() -> Unit)?,
    ) {
        withContext(Dispatchers.IO) {

            // A listing error cancels this scope with the error's text.
            val files: List<DriveFile>? = driveClient?.let {
                it.listFiles(
                    application,
                    parentId = record.id,
                    trashed = false,
                    onError = { error -> cancel(error.toString()) })
            }
            // A stop request still calls onComplete so the waiting caller is released, and no
            // cancellation is raised.
            if (isSyncing) {
                onComplete?.invoke()
                return@withContext
            }
            if (files == null)
            {
                cancel("获取设备文件夹内容失败")
                return@withContext
            }
            val backupName = getBackupDeviceUuid()
            // Only the first folder with this UUID name is used; any other folder with that name
            // is ignored.
            val list = files.filter {it.name == backupName }
            //通过判断是否有备份文件名命的文件夹，来查看是否备份过,已经有备份的文件夹，直接备份到该文件夹中
            if (list.isNotEmpty()) {
                // A CancellationException from the sync is logged and becomes cancellation of this
                // scope with the same message.
                try {
                    syncFiles(record, list[0], flag, listener, onComplete)
                } catch (e: CancellationException) {
                    e.printStackTrace()
                    cancel(e.message.toString())
                }
                return@withContext
            }

            //备份文件名命的文件夹不存在时，在 record 目录下创建
            val fileBackupFolder: DriveFile? = driveClient?.let {
                // The new UUID folder gets the description "Audio Data", sits under the device
                // folder, and is then passed to syncFiles.
                it.createFolder(
                    application,
                    backupName,
                    "application/vnd.google-apps.folder",
                    "Audio Data",
                    parentId = record.id,
                    onError = { error -> cancel(error.toString()) }
                )
            }
            if (isSyncing) {
                onComplete?.invoke()
                return@withContext
            }
            if (fileBackupFolder == null) {
                cancel("创建设备ID文件夹失败")
                return@withContext
            }
            try {
                syncFiles(record, fileBackupFolder, flag, listener, onComplete)
            } catch (e: CancellationException) {
                e.printStackTrace()
                cancel(e.message.toString())
            }
        }

    }




    // 依次进入 SoundMeter、设备、日期及备份名目录，删除其中与 filename 同名的文件
    private suspend fun deleteCloudFile(
        filename: String) {
        // The walk takes the first "SoundMeter" entry, then this device's folder (else its first
        // child), then the child of that named getBackupDeviceUuid(), then looks for filename
        // among its files.
        withContext(Dispatchers.IO) {
            val files: List<DriveFile>? = driveClient?.let {
                it.listFiles(
                    application,
                    name = "SoundMeter",
                    trashed = false,
                    onError = { error -> cancel(error.toString()) })
            }
            if (files == null) {
                cancel("获取 VoiceRecorder 文件目录失败")
                return@withContext
            }
            if (files.isEmpty())
            {
                return@withContext
            }
            val list = driveClient?.let {  it.listFiles(
                application,
                parentId = files[0].id,
                trashed = false,
                onError = { error -> cancel(error.toString()) }
            ) }
            if (list == null) {
                cancel("获取 设备 目录文件内容失败")
                return@withContext
            }
            if (list.isEmpty())
            {
                return@withContext
            }
            // When no child has this device's name, the first child is used. For example, with
            // children ["A B", "C D"], device "C D" picks "C D" and any other device picks "A B".
            val list0 = driveClient?.let { it.listFiles(
                application,
                parentId = (list.firstOrNull { it.name == getDeviceModel() } ?: list[0]).id,
                trashed = false,
                onError = { error -> cancel(error.toString()) }
            ) }
            if (list0 == null) {
                cancel("获取 日期下 目录文件内容失败")
                return@withContext
            }
            val listt = list0.filter { it.name == getBackupDeviceUuid() }
            if (listt.isEmpty())
            {
                return@withContext
            }
            val list1 = driveClient?.let {it.listFiles(
                application,
                parentId = listt[0].id,
                trashed = false,
                onError = { error -> cancel(error.toString()) }
            ) }
            if (list1 == null) {
                cancel("获取 所有记录 目录文件内容失败")
                return@withContext
            }
            if (list1.isEmpty())
            {
                return@withContext
            }
            // Only the first file named filename is deleted; nothing happens when none matches.
            for (r in list1) {
                if (r.name == filename) {
                    driveClient?.let { it.deleteFile(application, r.id) { error -> cancel(error.toString()) } }
                    break
                }
            }
        }
        return
    }



    /**
     * Writes content as a JSON file named fileName in folder. It creates the file if absent;
     * otherwise it compares with the remote copy and updates only on a difference. title is put
     * before every progress text, and index and size are only forwarded.
     */
    internal suspend fun saveBackupFile(
        title: String,
        fileName: String,
        content: String,
        folder: DriveFile,
        index: Int,
        size: Int,
        progress: ((String, Int, Int) -> Unit)?
    ) {
        withContext(Dispatchers.IO) {
            // The error lambda and a null result both end in cancelling this scope; the run block
            // leaves withContext.
            val lists = driveClient?.listFiles(
                application,
                parentId = folder.id,
                trashed = false,
                onError = { cancel() }
            ) ?: run {
                cancel("获取音频目录 ${folder.name} 文件内容失败")
                return@withContext
            }
            var existing: DriveFile? = null
            // The first non-folder entry with this exact name wins; folders with that name are
            // skipped.
            for (file in lists) {
                if (file is BackupEntry && !file.isFolder && file.name == fileName) {
                    existing = file
                    break
                }
            }
            if (existing != null) {
                progress?.invoke(
                    "$title:${
                        String.format(
                            application.getString(R.string.check_version_consistency_des),
                            fileName,
                        )
                    }",
                    index, size
                )
                val stream = driveClient?.downloadFile(application, existing.id) { cancel() }
                if (stream == null) {
                    cancel("读取 ${existing.name} 文件内容失败")
                    return@withContext
                }
                // Remote file content, read off the download stream
                val remoteContent = withContext(Dispatchers.IO) { stream.toString() }
                // Equal strings are reported as the same version and nothing is written. Any
                // difference replaces the whole remote file.
                if (content == remoteContent) {
                    progress?.invoke(
                        "$title:${
                            String.format(
                                application.getString(R.string.file_version_consistency_des),
                                fileName,
                            )
                        }",
                        index, size
                    )
                } else {
                    progress?.invoke(
                        "$title:${
                            String.format(
                                application.getString(R.string.file_version_not_consistency_des),
                                fileName,
                            )
                        }",
                        index, size
                    )
                    // Replaces the remote bytes with content as application/json and keeps the
                    // name.
                    val updateFile = driveClient?.updateFile(
                        application,
                        existing.id,
                        content = ByteArrayContent.fromString("application/json", content)
                    ) { cancel() }
                    if (updateFile == null) {
                        // A failed update cancels the scope, and the block ends without a success
                        // line.
                        cancel("更新 $fileName 文件内容失败")
                    } else {
                        progress?.invoke(
                            "$title:${String.format(application.getString(R.string.file_updated_success_des), fileName)}",
                            index, size
                        )
                    }
                }
            } else {
                //文件不存在创建文件
                progress?.invoke(
                    "$title:${
                        String.format(
                            application.getString(R.string.creating_file_des),
                            fileName,
                        )
                    }",
                    index, size
                )
                // A new file is typed application/json and created with folder.id as its parent.
                val uploadFile = driveClient?.uploadFile(
                    application,
                    fileName,
                    "application/json",
                    content = ByteArrayContent.fromString("application/json", content),
                    parentId = folder.id,
                    onError = { cancel() }
                )
                if (uploadFile == null) {
                    cancel("创建 $fileName 文件失败")
                } else {
                    progress?.invoke(
                        "$title:${String.format(application.getString(R.string.creating_file_success_des), fileName)}",
                        index, size
                    )
                }
            }
        }
    }

    /**
     * Backs up one record: BackupFolderSyncTask finds, renames or creates the record's folder
     * inside folder, then calls syncHistoryModel.
     */
    internal suspend fun backupHistoryModel(
        folder: DriveFile,
        historyModel: HistoryModel,
        index: Int,
        size: Int,
        progress: ((String, Int, Int) -> Unit)?
    ) {
        withContext(Dispatchers.IO) {
            BackupFolderSyncTask(historyModel, this@BackupRepository, folder, progress, index, size).sync(this)
        }
    }

    /**
     * Finds or creates the device-model folder inside the root folder found by backup, then passes
     * it to backupToCloud. index is forwarded as backupToCloud's flag.
     */
    private suspend fun syncAutomaticBackup(
        folder: DriveFile,
        index: Int,
        callback: ((String, Int, Int) -> Unit)?,
        onDone: (() -> Unit)?
    ) {
        withContext(Dispatchers.IO) {
            // return@listFiles only leaves the error lambda; the null check below cancels again.
            val lists =
                driveClient?.listFiles(application, parentId = folder.id, trashed = false, onError = {
                    cancel("获取 Automatic Backups 目录文件内容失败")
                    return@listFiles
                })
            // When stopped, onDone is still invoked so the caller is released, and nothing is written
            // or cancelled.
            if (isBackupStopped()) {
                onDone?.invoke()
                return@withContext
            }
            if (lists == null) {
                cancel("获取 Automatic Backups 目录文件内容失败")
                return@withContext
            }
            var backup: DriveFile? = null
            // The device's folder is matched by exact name against getDeviceModel(). If several
            // match, the first in the listing wins.
            val filter = lists.filter { it.name == getDeviceModel() }
            if (filter.isNotEmpty()) backup = filter[0]
            if (backup != null) {
                try {
                    backupToCloud(
                        backup, index,
                        callback,
                        onDone
                    )
                } catch (cancel: CancellationException) {
                    cancel.printStackTrace()
                    this.cancel(cancel.message.toString())
                }
            } else {
                //creating folder
                backup = driveClient?.createFolder(
                    application, getDeviceModel(),
                    "application/vnd.google-apps.folder",
                    parentId = folder.id,
                    onError = {
                        cancel("创建设备文件夹失败")
                        return@createFolder
                    })
                // The stop is checked again because creating the folder took another network round
                // trip.
                if (isBackupStopped()) {
                    onDone?.invoke()
                    return@withContext
                }
                if (backup != null) {
                    try {
                        backupToCloud(
                            backup,
                            index,
                            callback,
                            onDone
                        )
                    } catch (cancel: CancellationException) {
                        cancel.printStackTrace()
                        this.cancel(cancel.message.toString())
                    }
                } else cancel("创建设备文件夹失败")
            }
        }
    }


    /**
     * Finds, renames or creates the per-record folder inside folder, then passes it to
     * syncHistoryModel. progress and total are only forwarded to callback, and errors cancel the
     * scope given to sync.
     */
    internal class BackupFolderSyncTask(
        private val model: HistoryModel,
        private val repository: BackupRepository,
        private val folder: DriveFile,
        private val callback: ((String, Int, Int) -> Unit)?,
        private val progress: Int,
        private val total: Int
    ) {
        suspend fun sync(scope: CoroutineScope) {
            val deviceName = Build.MANUFACTURER + " " + Build.MODEL
            // Tags the folder with device and record id. For example, device "A B" and id 42 give
            // "Audio Backup Directory by A B_42", and the text after the last '_' is what the id
            // match below compares.
            val desContent = "Audio Backup Directory by ${deviceName}_${model.id}"
            val driveClient = repository.driveClient
            val files = driveClient?.let {
                it.listFiles(
                    repository.application,
                    "files(id, name, mimeType, parents, description, trashed)",
                    parentId = folder.id,
                    trashed = false,
                    onError = { errorMsg -> scope.cancel(errorMsg) }
                )
            }
            if (files == null) {
                val errorMsg = "获取设备ID目录内的音频文件夹内容失败"
                scope.cancel(errorMsg)
                return
            }
            val hid = model.id
            val history = Gson().fromJson( model.historyJson, History::class.java)
            val fileName = history.title ?: DateUtils.formatDate(history.startTime)
            // Folders that still carry the generic description are tagged with this device and history
            files.filter { it is BackupEntry && it.isFolder && it.description == "Audio Backup Directory" }.let {
                if (it.isNotEmpty()) {
                    // This updateFile gets no onError and its result is ignored, so a failed retag
                    // does not stop the sync. files is not listed again afterwards, so the id
                    // match below still sees the old description on these folders.
                    it.forEach { file ->
                        repository.driveClient?.let { client ->
                            client.updateFile(
                                repository.application,
                                file.id,
                                newDescription = desContent
                            )
                        }
                    }
                }
            }
            // A folder already named after the record is reused as it is, without a new
            // description, and the sync ends after syncHistoryModel.
            files.filter { it is BackupEntry && it.isFolder && it.name == fileName }.let {
                if (it.isNotEmpty()) {
                    callback?.invoke(
                        String.format(
                            repository.application.getString(R.string.folder_created_des), fileName
                        ), progress, total
                    )
                    repository.syncHistoryModel(
                        it[0], model, history, fileName, progress, total, callback
                    )
                    return
                }
            }
            // A folder whose description ends in "_<id>" belongs to this record under an older
            // title, e.g. "…_42" with model.id 42. If none matches, a new folder is created.
            files.filter { it is BackupEntry && it.isFolder && it.description?.substringAfterLast('_') == hid.toString() }.let {
                if (it.isEmpty()) {
                    callback?.invoke(
                        String.format(
                            repository.application.getString(R.string.creating_folder_des), fileName
                        ), progress, total
                    )
                    val createFile = repository.driveClient?.let { client ->
                        client.createFolder(
                            repository.application,
                            fileName,
                            "application/vnd.google-apps.folder",
                            desContent,
                            parentId = folder.id,
                            onError = { errorMsg -> scope.cancel(errorMsg) }
                        )
                    }
                    if (createFile != null) {
                        callback?.invoke(
                            String.format(
                                repository.application.getString(R.string.creating_folder_success_des),
                                fileName
                            ),
                            progress,
                            total
                        )
                        repository.syncHistoryModel(
                            createFile, model, history, fileName, progress, total, callback
                        )
                    } else {
                        val errorMsg = "创建音频文件夹 $fileName 失败"
                        scope.cancel(errorMsg)
                    }
                } else if (it.isNotEmpty()) {
                    callback?.invoke(
                        repository.application.getString(R.string.note_title_change_des),
                        progress,
                        total
                    )
                    // Only the first match is renamed to the current title and given the fresh
                    // description; any others stay unchanged.
                    val first = it[0]
                    val updateFile = repository.driveClient?.let { client ->
                        client.updateFile(
                            repository.application,
                            first.id,
                            newName = fileName,
                            newDescription = desContent,
                            onError = { errorMsg -> scope.cancel(errorMsg) }
                        )
                    }
                    // The folder returned by updateFile is the one handed to syncHistoryModel.
                    if (updateFile != null) {
                        callback?.invoke(
                            String.format(
                                repository.application.getString(R.string.folder_rename_success_des),
                                first.name,
                                fileName
                            ),
                            progress,
                            total
                        )
                        repository.syncHistoryModel(
                            updateFile, model, history, fileName, progress, total, callback
                        )
                    } else {
                        val errorMsg = "重命名音频文件夹 $fileName 失败"
                        scope.cancel(errorMsg)
                    }
                }
            }


        }
    }

    /**
     * True when, under the first "SoundMeter" folder whose first parent getFile reports as null,
     * some child of a device folder has at least one child. For example, SoundMeter / device /
     * UUID / record gives true, while an empty UUID folder gives false.
     */
    suspend fun hasBackup(): Boolean {
        return withContext(Dispatchers.IO) {
            val fileList: List<DriveFile?>? = driveClient?.listFiles(
                application, name = "SoundMeter", trashed = false)
            if (fileList == null) {
                return@withContext false
            } else {
                val voiceRecorder = fileList.filterIsInstance<BackupEntry>()
                if (voiceRecorder.isEmpty()) {
                    return@withContext false
                } else {
                    val selectedFiles = voiceRecorder.filter { entry ->
                        entry.isFolder
                    }
                    if (selectedFiles.isEmpty()) {
                        return@withContext false
                    } else {
                        val firstSelected = selectedFiles[0]
                        if (firstSelected.parents.isEmpty()) {
                            return@withContext false
                        } else {
                            // The walk continues only when the parent lookup returns null; a found
                            // parent gives false.
                            if (driveClient?.let { client ->
                                    client.getFile(application, fileId = firstSelected.parents[0])
                                } == null) {
                                // Any null listing in the walk returns false at once, even if a
                                // later folder would have matched.
                                val folderList = driveClient?.listFiles(
                                    application, parentId = firstSelected.id,
                                    trashed = false) ?: return@withContext false
                                val subFolders = folderList.filterIsInstance<BackupEntry>()
                                    .filter { entry ->
                                        entry.isFolder
                                    }
                                if (subFolders.isEmpty()) {
                                    return@withContext false
                                } else {
                                    for (item in subFolders) {
                                        val subList = driveClient?.listFiles(
                                            application, parentId = item.id,
                                            trashed = false) ?: return@withContext false
                                        val subEntries = subList.filterIsInstance<BackupEntry>()
                                        if (subEntries.isEmpty()) {
                                            continue
                                        } else {
                                            for (subItem in subEntries) {
                                                val itemList = driveClient?.listFiles(
                                                    application, parentId = subItem.id,
                                                    trashed = false) ?: return@withContext false
                                                if (itemList.filterIsInstance<BackupEntry>().isNotEmpty()) {
                                                    return@withContext true
                                                }
                                            }
                                        }
                                    }
                                    return@withContext false
                                }
                            } else {
                                return@withContext false
                            }
                        }
                    }
                }
            }
        }
    }

    suspend fun requestSignIn(activity: Activity): Boolean {
        return withContext(Dispatchers.IO) {
            // No client means false; otherwise the client's sign-in result is returned after
            // running on IO.
            val presenter = driveClient
            if (presenter == null) {
                false
            } else {
                presenter.signIn(activity)
            }
        }
    }

    /**
     * historyId.toInt() keeps only the low 32 bits, so values outside the Int range change value.
     */
    suspend fun backup(historyId: Long, progress: ((String, Int, Int) -> Unit)?, callback: (() -> Unit)?) {
        withContext(Dispatchers.IO) {
            // Clears any stop request left by an earlier run, so a stopBackup call made before
            // this line has no effect.
            isSyncing = false
            // Reports step 0 of 1 before any drive call.
            progress?.invoke(application.getString(R.string.initialize_backup_folder), 0, 1)
            // Makes sure a UUID exists, so backupToCloud has a non-empty folder name to look for
            // or create.
            initBackupDeviceUuid()
            var voiceRecorder: List<DriveFile?>? = null
            val presenter = driveClient
            if (presenter != null) {
                voiceRecorder = presenter.listFiles(application, name = "SoundMeter", trashed = false,
                    onError = { error -> cancel(error.toString()) })
            }
            // A stop check follows each drive call in this method. It calls callback and returns
            // without cancelling.
            if (isSyncing) {
                callback?.invoke()
                return@withContext
            }
            if (voiceRecorder == null) {
                // A failed root listing cancels without calling callback.
                cancel("获取 VoiceRecorder 文件目录失败")
            } else if (voiceRecorder.isNotEmpty()) {
                val selectedFiles = voiceRecorder.filterIsInstance<BackupEntry>()
                    .filter { entry -> entry.isFolder }
                // "SoundMeter" entries that are not folders are ignored. If none is a folder, the
                // run ends with no callback and no error.
                if (selectedFiles.isEmpty()) {
                    return@withContext
                } else {
                    val firstSelected = selectedFiles[0]
                    if (firstSelected.parents.isEmpty()) {
                        return@withContext
                    } else {

                        val parentFile = driveClient?.let { client ->
                            client.getFile(application, fileId = firstSelected.parents[0],
                                onError = { error -> cancel(error.toString()) })
                        }
                        if (isSyncing) {
                            callback?.invoke()
                            return@withContext
                        }
                        // The run continues only when getFile for the root's first parent yields
                        // null. A non-null parent ends the run silently, without a callback.
                        if (parentFile != null) {
                            return@withContext
                        }

                        try {
                            // historyId.toInt() becomes the index and flag passed down to
                            // BackupJob.
                            syncAutomaticBackup(firstSelected, historyId.toInt(), progress, callback)
                        } catch (e: java.util.concurrent.CancellationException) {
                            e.printStackTrace()
                            cancel(e.message.toString())
                        }
                    }
                }
            } else {
                // With no "SoundMeter" entry at all, the root folder is created with parentId null
                // and used directly.
                val folder = driveClient?.let { client ->
                    client.createFolder(application, "SoundMeter",
                        "application/vnd.google-apps.folder", parentId = null,
                        onError = { error -> cancel(error.toString()) })
                }
                if (isSyncing) {
                    callback?.invoke()
                    return@withContext
                }
                if (folder == null) {
                    cancel("创建应用目录 VoiceRecorder 文件夹失败")
                    return@withContext
                }

                try {
                    syncAutomaticBackup(folder, historyId.toInt(), progress, callback)
                } catch (e: java.util.concurrent.CancellationException) {
                    e.printStackTrace()
                    cancel(e.message.toString())
                }
            }
        }
    }

    /**
     * Rebuilds the restore browser's path from the drive. It appends the root, device and deeper
     * folders with their children to pendingItems, calls callback with each directory as it is
     * added, and returns the pair to show or null.
     */
    suspend fun autoLoadCloudRestorePath(callback: ((BackupEntry) -> Unit)?):
            Pair<BackupEntry, List<BackupEntry>>? = withContext(Dispatchers.IO) {
        // Reuse an already loaded directory that matches the current restore target
        if (currentRestoreDirectory != null) {
            Log.d("TAG_BACKUP", "autoLoadCloudRestorePath()-----currentRestoreDirectory: $currentRestoreDirectory")
            Log.d("TAG_BACKUP", "autoLoadCloudRestorePath()-----loadCloudRestoreDirectory: $pendingItems")
            val directories = pendingItems.filter { it.first.name == currentRestoreDirectory!!.name }
            if (directories.isNotEmpty()) {
                // Reuse happens only when exactly one pending entry has the current name. callback
                // then runs for each entry up to and including that one, and the matching pair is
                // returned.
                if (directories.size == 1) {
                    pendingItems.forEach {
                        callback?.invoke(it.first)
                        if (it.first.name == currentRestoreDirectory!!.name) {
                            return@withContext it
                        }
                    }
                }
            }
        }

        val cloudRootFiles: List<BackupEntry> = driveClient?.listFiles(
            application,
            name = "SoundMeter",
            trashed = false,
            onError = { cancel() })?.filterIsInstance<BackupEntry>() ?: return@withContext null
        if (cloudRootFiles.isEmpty()) {
            return@withContext null
        }
        val rootDirectories = cloudRootFiles.filter { it.isFolder }
        if (rootDirectories.isEmpty()) {
            return@withContext null
        }
        val rootDirectory: BackupEntry = rootDirectories[0]
        if (rootDirectory.parents.isEmpty()) {
            return@withContext null
        }
        // If the root's first parent resolves to a file, the path is abandoned and null is
        // returned; only a null lookup lets the walk go on.
        driveClient?.getFile(application,
            fileId = rootDirectory.parents[0],
            onError = { cancel() })
            ?.run { return@withContext null }

        val cloudDeviceFiles: List<BackupEntry> = driveClient?.listFiles(
            application,
            parentId = rootDirectory.id,
            trashed = false,
            onError = { cancel() })?.filterIsInstance<BackupEntry>() ?: return@withContext null
        if (cloudDeviceFiles.isEmpty()) {
            return@withContext null
        }
        // The root pair is recorded even when a later step returns null, so repeated calls append
        // further copies to pendingItems.
        var item = Pair<BackupEntry, List<BackupEntry>>(rootDirectory, cloudDeviceFiles)
        Log.d("TAG_BACKUP",
            "autoLoadCloudRestorePath---rootDirectory: $rootDirectory-----cloudDeviceFiles: $cloudDeviceFiles")
        pendingItems.add(item)
        callback?.invoke(rootDirectory)
        val currentDeviceName = "${Build.MANUFACTURER} ${Build.MODEL}"

        val cloudDeviceDirectories =
            cloudDeviceFiles.filter { it.isFolder && it.name == currentDeviceName }

        // If a folder has this device's name, the path goes device → UUID folder → its files.
        // Otherwise the first child is treated as the automatic backup folder.
        if (cloudDeviceDirectories.isNotEmpty()) {
            val currentDeviceDirectory: BackupEntry = cloudDeviceDirectories[0]
            val cloudAllRecordDirectories: List<BackupEntry> = driveClient?.listFiles(
                application,
                parentId = currentDeviceDirectory.id,
                trashed = false,
                onError = { cancel() })?.filterIsInstance<BackupEntry>() ?: run {
                cancel("获取 日期下 目录文件内容失败")
                return@withContext null
            }

            item = Pair(currentDeviceDirectory, cloudAllRecordDirectories)
            Log.d("TAG_BACKUP",
                "autoLoadCloudRestorePath---deviceDirectory: $cloudDeviceDirectories-----backupDataFiles: $cloudAllRecordDirectories")
            pendingItems.add(item)

            callback?.invoke(currentDeviceDirectory)
            Log.d("TAG_BACKUP",
                "${cloudAllRecordDirectories.firstOrNull()?.name}---backupDeviceUUID: ${getBackupDeviceUuid()}")
            val files: List<BackupEntry> = cloudAllRecordDirectories.filter { it.name == getBackupDeviceUuid() }
            // With no folder named after this device's UUID, the device pair is returned, so the
            // device folder is what is shown.
            if (files.isEmpty()) {
                return@withContext item
            }
            val audioDirectory = files.first()

            val audioRecordFiles: List<BackupEntry> = driveClient?.listFiles(
                application,
                "files(id, name, mimeType, parents, description, trashed)",
                parentId = audioDirectory.id,
                trashed = false,
                onError = { cancel() })?.filterIsInstance<BackupEntry>() ?: run {
                cancel("获取 所有记录 目录文件内容失败")
                return@withContext null
            }

            item = Pair(audioDirectory, audioRecordFiles)
            Log.d("TAG_BACKUP",
                "autoLoadCloudRestorePath---cutterDataFile: $audioDirectory-----backupAllRecordFiles: $audioRecordFiles")
            pendingItems.add(item)

            // After pushing the UUID folder, this branch falls through to the final null, so its
            // deepest pair can be found only in pendingItems.
            callback?.invoke(audioDirectory)
        } else {
            val autoBackupDirectory: BackupEntry = cloudDeviceFiles[0]

            val cloudAutoBackupFiles: List<BackupEntry> = driveClient?.listFiles(
                application,
                parentId = autoBackupDirectory.id,
                trashed = false,
                onError = { cancel() })?.filterIsInstance<BackupEntry>() ?: return@withContext null
            item = Pair(autoBackupDirectory, cloudAutoBackupFiles)
            Log.d("TAG_BACKUP",
                "autoLoadCloudRestorePath---autoBackupDirectory: $autoBackupDirectory-----autoDataFiles: $cloudAutoBackupFiles")
            pendingItems.add(item)
            callback?.invoke(autoBackupDirectory)

            // An empty auto folder gives null, and more than one child returns the auto folder's
            // pair. With exactly one child, that child is listed and pushed, then null is returned
            // at the end.
            if (cloudAutoBackupFiles.isEmpty()) {
                return@withContext null
            } else if (cloudAutoBackupFiles.size == 1) {
                val autoSyncDirectory = cloudAutoBackupFiles[0]
                val autoSyncFiles: List<BackupEntry> = driveClient?.listFiles(
                    application,
                    "files(id, name, mimeType, parents, description, trashed)",
                    parentId = autoSyncDirectory.id,
                    trashed = false,
                    onError = { cancel() })?.filterIsInstance<BackupEntry>() ?: return@withContext null
                val autoSyncFileItem: Pair<BackupEntry, List<BackupEntry>> =
                    Pair(autoSyncDirectory, autoSyncFiles)
                Log.d("TAG_BACKUP",
                    "autoLoadCloudRestorePath---dataDirectory: $autoSyncDirectory-----autoAudioFiles: $autoSyncFiles")

                pendingItems.add(autoSyncFileItem)
                callback?.invoke(autoSyncDirectory)
            } else {
                return@withContext item
            }
        }
        return@withContext null
    }

    /**
     * Each call also sets isDownloading. restoreState is non-null, so the nullable return is never
     * null.
     */
    fun getCloudRestoreState():CloudRestoreState?{
        this.isDownloading = true
        return restoreState
    }

    fun queueAutoBackup(activity: Activity, id: Long){
        // Blocks the calling thread until backupAudio returns. Afterwards autoBackupRunning is
        // always true; the backup run's stop flag (isBackupStopped()) is another.
        runBlocking {
            if (isCloudAutoBackupEnabled()) {
                if (!autoBackupRunning) {
                    autoBackupRunning = true
                }
                // Runs inside runBlocking, so a caller on the main thread waits for the queueing
                // and the failure-table read.
                backupAudio(activity, id)
            }
        }
    }

    fun stopBackup() {
        // Only requests the stop. The backup run sees it at its next check and calls its
        // completion callback, and the next backup() clears it.
        isSyncing = true
    }

    internal fun isBackupStopped(): Boolean = isSyncing

    fun deleteCloudBackup(title: String) {
        // Blocks the calling thread until the work is done
        runBlocking {
            // Cloud copies are deleted only while auto backup is on.
            if (!isCloudAutoBackupEnabled()) return@runBlocking
            try {
                deleteCloudFile(title)
            } catch (e: CancellationException) {
                // Cancellation from the drive walk is posted as a ProgressEvent with -1 and the
                // message; other errors are only printed.
                EventBus.getDefault().post(ProgressEvent(-1f, e.message.toString()))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Finds the deepest folder by always taking the first child at each of four levels, unless
     * cachedFiles already holds entries, and restores them. isAutoRestore becomes
     * restoreCloudFiles's remoteRemove.
     */
    suspend fun restoreFromCloud(
        isAutoRestore: Boolean,
        progressHandler: ((String, Int, Int) -> Unit)?,
        completionCallback: (() -> Unit)? = null
    ): Boolean = withContext(Dispatchers.IO) {
        setRestoreStopped(false)

        if (cachedFiles.isNullOrEmpty()) {
            val driveFiles = driveClient?.listFiles(
                application,
                name = "SoundMeter",
                trashed = false,
                onError = { cancel() }
            )
            if (driveFiles == null) {
                cancel("获取 VoiceRecorder 文件目录失败")
                return@withContext false
            }
            // An empty level returns false without cancelling; a null level cancels with a
            // message.
            if (driveFiles.isEmpty()) return@withContext false

            // 获取设备目录
            val deviceDir = driveFiles[0]
            val deviceFiles = driveClient?.listFiles(
                application,
                parentId = deviceDir.id,
                trashed = false,
                onError = { cancel() }
            )
            if (deviceFiles == null) {
                cancel("获取 设备 目录文件内容失败")
                return@withContext false
            }
            if (deviceFiles.isEmpty()) return@withContext false

            // 获取下一级目录
            val timeGroupDir = deviceFiles[0]
            val timeDirs = driveClient?.listFiles(
                application,
                parentId = timeGroupDir.id,
                trashed = false,
                onError = { cancel() }
            )
            if (timeDirs == null) {
                cancel("获取 设备 目录文件内容失败")
                return@withContext false
            }
            if (timeDirs.isEmpty()) return@withContext false


            // 获取最终文件列表
            val audioFiles = driveClient?.listFiles(
                application,
                parentId = timeDirs[0].id,
                trashed = false,
                onError = { cancel() }
            )
            if (audioFiles == null) {
                cancel("获取 设备 目录文件内容失败")
                return@withContext false
            }
            // Items that are not BackupEntry are dropped.
            cachedFiles = audioFiles.mapNotNull {
                it as? BackupEntry
            }
            if (isRestoreStopped()) {
                completionCallback?.invoke()
                return@withContext false
            }
        }

        // The call returns true even when restoreCloudFiles reports false after a stop or a failed
        // listing.
        restoreCloudFiles(isAutoRestore, cachedFiles, progressHandler, completionCallback)
        cachedFiles = null
        return@withContext true
    }

    // ----------------------------- 还原 --------------------------------

    fun setRestoreStopped(value: Boolean) {
        restoreStopped = value
    }

    fun isRestoreStopped(): Boolean = restoreStopped

    /**
     * For each folder entry, downloads history.json, merges the record into HistoryDatabase by
     * title and measured values, and starts an audio download when no existing record is kept.
     * remoteRemove decides whether a local record with the same title but different values is
     * replaced (true) or kept (false). Non-folder entries only get a progress line. Returns false
     * when stopped or when a listing fails, otherwise true.
     */
    suspend fun restoreCloudFiles(
        remoteRemove: Boolean,
        backupEntries: List<BackupEntry>?,
        onProgress: ((String, Int, Int) -> Unit)?,
        onStopped: (() -> Unit)?
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // Resets the stop flag, so a stop takes effect only if it comes after this call.
            setRestoreStopped(false)
            // Null or empty input counts as success.
            if (backupEntries == null || backupEntries.isEmpty()) {
                return@withContext true
            }
            onProgress?.invoke(
                application.getString(R.string.data_initialize_desc), 0, 1
            )

            backupEntries.forEachIndexed { index, entry ->
                restoreState = CloudRestoreState.DOWNLOAD

                // The stop flag is checked before each entry, again after listing it, and once
                // more after the merge.
                if (isRestoreStopped()) {
                    onStopped?.invoke()
                    return@withContext false
                }

                onProgress?.invoke(
                    String.format(
                        application.getString(R.string.start_fetching_file_data_desc),
                        entry.name
                    ), 0, 1
                )
                if (entry.isFolder) {
                    val result = driveClient?.listFiles(
                        application,
                        parentId = entry.id,
                        trashed = false
                    ) {
                        cancel()
                    }

                    // A failed listing ends the whole restore with false, and the remaining
                    // entries are skipped.
                    if (result == null) {
                        return@withContext false
                    }
                    val resultBackupNoteFiles = result.filterIsInstance<BackupEntry>()
                    onProgress?.invoke(
                        String.format(
                            application.getString(R.string.file_data_retrieved_success_desc),
                            entry.name
                        ), 0, 1
                    )
                    if (isRestoreStopped()) {
                        onStopped?.invoke()
                        return@withContext false
                    }

                    var changeVersion = true
                    val backupNoteFile = resultBackupNoteFiles.filter { it.name == "history.json" }

                    // A folder without history.json is skipped, and the loop moves to the next
                    // entry.
                    if (backupNoteFile.isEmpty()) {
                        return@forEachIndexed
                    }

                    val backupNoteFileEntry = backupNoteFile[0]
                    val noteFileOutputStream = driveClient?.downloadFile(
                        application,
                        backupNoteFileEntry.id
                    ) {
                        cancel()
                    }
                    if (noteFileOutputStream == null) {
                        cancel("Download failed for noteFileOutputStream, cancelling all jobs.")
                    }

                    val noteData = withContext(Dispatchers.IO) {
                        ByteStreamReader(noteFileOutputStream).read()
                    }
                    val gson = Gson()
                    // A null parse result, e.g. from empty JSON text, skips the rest of this
                    // entry.
                    val backNoteData: HistoryModel? = gson.fromJson(noteData, object :
                        TypeToken<HistoryModel>() {}.type)
                    if (null != backNoteData) {
                        val backId = backNoteData.id
                        val history = gson.fromJson(
                            backNoteData.historyJson,
                            History::class.java
                        )
                        val title = history.title ?: DateUtils.formatDate(history.startTime)
                        val localPath = history.path
                        // needCopy starts true whenever the backup carries a local path. Each
                        // branch that keeps or reuses an existing recording sets it to false.
                        var needCopy = localPath != null

                        var existInDb = false
                        val databaseHelper = HistoryDatabase.getInstance(application)
                        // Only the first local record whose title (or formatted start time) equals
                        // the backup's is examined; the loop breaks after it.
                        for (model in databaseHelper.allHistory) {
                            val historyInner = gson.fromJson(
                                model.historyJson,
                                History::class.java
                            )
                            val date = historyInner.title ?: DateUtils.formatDate(historyInner.startTime)
                            if (title != date) {
                                continue
                            }
                            // Equal start time, duration, average, minimum, maximum and storage
                            // volume mean the same recording, so only mark or remark can differ.
                            if (historyInner.startTime == history.startTime &&
                                historyInner.duration == history.duration &&
                                historyInner.avgValue == history.avgValue &&
                                historyInner.minValue == history.minValue &&
                                historyInner.maxValue == history.maxValue &&
                                historyInner.storageVolume == history.storageVolume
                            ) {
                                // A changed mark or remark is written over the local row.
                                // Otherwise nothing is written and no success line follows.
                                if (historyInner.mark != history.mark || historyInner.remark != history.remark) {
                                    onProgress?.invoke(
                                        title + ": " + application.getString(R.string.begin_note_restore_desc),
                                        0, 1
                                    )
                                    databaseHelper.updateHistory(model.id, backNoteData)
                                } else {
                                    changeVersion = false
                                    onProgress?.invoke(
                                        title + ": " + String.format(
                                            application.getString(R.string.file_version_consistency_des),
                                            title
                                        ), 0, 1
                                    )
                                }
                                needCopy = false
                            } else if (remoteRemove) {
                                onProgress?.invoke(
                                    title + ": " + application.getString(R.string.begin_note_restore_desc),
                                    0, 1
                                )
                                if (null != historyInner.path) {
                                    val file =
                                        File(historyInner.path!!)
                                    if (file.exists()) {
                                        file.delete()
                                    }
                                }
                                databaseHelper.deleteHistory(model.id)
                                // backId may name another local row. If it holds the same
                                // measurements, it is updated in place, and its file is renamed to
                                // the title when both paths share a folder.
                                val backUpData = databaseHelper.findById(backId)
                                if (backUpData != null && backUpData.historyJson != null) {
                                    val history2: History? =
                                        gson.fromJson(
                                            backUpData.historyJson,
                                            History::class.java
                                        )
                                    val findId = backUpData.id
                                    if (null != history2) {
                                        if (history2.startTime == history.startTime &&
                                            history2.duration == history.duration &&
                                            history2.avgValue == history.avgValue &&
                                            history2.minValue == history.minValue &&
                                            history2.maxValue == history.maxValue &&
                                            history2.storageVolume == history.storageVolume
                                        ) {
                                            databaseHelper.updateHistory(findId, backNoteData)
                                            if (null != history2.path && localPath != null) {
                                                // Directory part of a path, e.g. "/a/b/c.mp3" gives
                                                // "/a/b". A path without '/' makes lastIndexOf -1,
                                                // and substring then throws.
                                                val localDirPath = localPath.substring(
                                                    0,
                                                    localPath.lastIndexOf("/")
                                                )
                                                val remoteDirPath =
                                                    history2.path!!.substring(
                                                        0,
                                                        history2.path!!.lastIndexOf("/")
                                                    )
                                                if (localDirPath == remoteDirPath) {
                                                    RecordFiles.renameFile(
                                                        application,
                                                        history2.path!!,
                                                        title
                                                    )
                                                }
                                            }
                                            needCopy = false
                                        }
                                    }
                                } else {
                                    // No row under backId, so the backup record is inserted as it
                                    // is, id included.
                                    databaseHelper.insertHistory(backNoteData)
                                }
                            } else {
                                // remoteRemove is false: the local record stays, nothing is
                                // copied, and no success line follows.
                                changeVersion = false
                                onProgress?.invoke(
                                    title + ": " + application.getString(R.string.no_overwrite),
                                    0, 1
                                )
                                needCopy = false
                            }
                            existInDb = true
                            break
                        }
                        // No title match, so backId is looked up. A row with equal measurements is
                        // updated, a row with other values makes the backup insert with id 0, and
                        // no row at all inserts it with its own id.
                        if (!existInDb) {
                            val findData = databaseHelper.findById(backId)
                            if (findData != null && findData.historyJson != null) {
                                val history2 = gson.fromJson(
                                    findData.historyJson,
                                    History::class.java
                                )
                                val findId = findData.id
                                if (null != history2) {
                                    if (history2.startTime == history.startTime &&
                                        history2.duration == history.duration &&
                                        history2.avgValue == history.avgValue &&
                                        history2.minValue == history.minValue &&
                                        history2.maxValue == history.maxValue &&
                                        history2.storageVolume == history.storageVolume
                                    ) {
                                        onProgress?.invoke(
                                            title + ": " + application.getString(
                                                R.string.begin_note_restore_desc
                                            ),
                                            0, 1
                                        )
                                        databaseHelper.updateHistory(findId, backNoteData)
                                        if (null != history2.path && localPath != null) {
                                            val localDirPath =
                                                localPath.substring(0, localPath.lastIndexOf("/"))
                                            val remoteDirPath = history2.path!!.substring(
                                                0,
                                                history2.path!!.lastIndexOf("/")
                                            )
                                            if (localDirPath == remoteDirPath) {
                                                RecordFiles.renameFile(
                                                    application,
                                                    history2.path!!,
                                                    title
                                                )
                                            }
                                        }
                                        needCopy = false
                                    } else {
                                        onProgress?.invoke(
                                            title + ": " + application.getString(
                                                R.string.begin_note_restore_desc
                                            ),
                                            0, 1
                                        )
                                        // The id is reset to 0 instead of keeping backId, which a
                                        // different local recording already uses.
                                        backNoteData.id = 0
                                        databaseHelper.insertHistory(backNoteData)
                                    }
                                }
                            } else {
                                onProgress?.invoke(
                                    title + ": " + application.getString(
                                        R.string.begin_note_restore_desc
                                    ),
                                    0, 1
                                )
                                databaseHelper.insertHistory(backNoteData)
                            }
                        }
                        // Audio is fetched only when no existing record covers it. The file
                        // downloaded is the one in the entry's folder whose name equals the local
                        // file name.
                        if (needCopy && localPath != null) {
                            val fileName = localPath.substring(localPath.lastIndexOf("/") + 1)
                            val mp3FileList =
                                resultBackupNoteFiles.filter { it.name == fileName }

                            if (mp3FileList.isNotEmpty()) {
                                // launch makes each download a child of this withContext, so the
                                // loop moves on at once, but withContext waits for every download
                                // before returning.
                                launch {
                                    restoreFileCopy(
                                        mp3FileList,
                                        onProgress,
                                        title,
                                        this@BackupRepository,
                                        localPath
                                    )
                                }
                            }

                        }
                        if (isRestoreStopped()) {
                            onStopped?.invoke()
                            return@withContext false
                        }

                        restoreState = CloudRestoreState.RESTORE_FILE

                        // After a restore, the record is removed from both tables, so it is marked
                        // neither backed up nor failed.
                        deleteFailureRecord(backId.toLong())
                        deleteSuccessRecord(backId.toLong())

                        // changeVersion is false when the record was already identical or was
                        // kept, so those records get no success line.
                        if (changeVersion) {
                            onProgress?.invoke(
                                title + ": " + application.getString(R.string.note_restore_success_desc),
                                0, 1
                            )
                        }
                    }
                }
            }
            return@withContext true
        }
    }

    /**
     * Downloads the first of [files] (a record's audio in its cloud folder) to [localPath],
     * making its folder first.
     */
    private suspend fun restoreFileCopy(
        files: List<BackupEntry>,
        onProgress: ((String, Int, Int) -> Unit)?,
        title: String,
        repository: BackupRepository,
        localPath: String
    ) = withContext(Dispatchers.IO) {
        val audio = files[0]
        onProgress?.invoke(
            "$title: " + String.format(application.getString(R.string.start_fetching_file_data_desc), audio.name), 0, 1
        )
        // A failed download cancels with the error and returns before anything is written, leaving
        // the local file untouched.
        val stream = repository.driveClient?.downloadFile(application, audio.id) { cancel(it) }
            ?: return@withContext
        val target = File(localPath)
        // The mkdirs result is ignored; if the folder cannot be made, opening the output stream
        // throws.
        target.parentFile?.mkdirs()
        // Overwrites any existing file at localPath; use closes the output even when writing
        // fails.
        target.outputStream().use { stream.writeTo(it) }
        onProgress?.invoke(
            "$title: " + String.format(application.getString(R.string.file_data_retrieved_success_desc), audio.name), 0, 1
        )
    }

    /**
     * Progress sink for autoCloudBackupAudio that prints to standard output instead of posting
     * events.
     */
    class ProgressLogger(private val repo: BackupRepository) {
        fun logProgress(description: String, current: Int, total: Int) {
            println("autoCloudBackupAudio: description -> $description")
            // The percentage is only printed while no stop is requested, but the description
            // is always printed.
            if (!repo.isBackupStopped()) {
                // The division is in Float, so a total of 0 prints Infinity or NaN instead of
                // throwing; e.g. 1 of 4 prints 25.0.
                println("autoCloudBackupAudio: currentProgress -> ${(current.toFloat() / total * 100)}")
            }
        }
    }

    /**
     * Posts a ProgressEvent with only the id; backupWithPermission sends it for each requeued
     * failure.
     */
    object PostProgressNoFlag {
        fun postProgress(id: Long) {
            EventBus.getDefault().post(
                ProgressEvent(
                    id
                )
            )
        }
    }

    /**
     * Posts a ProgressEvent with the id and true; passed to HistoryTaskLauncher as
     * postProgressTrue.
     */
    object PostProgressTrue {
        fun postProgress(id: Long) {
            EventBus.getDefault().post(
                ProgressEvent(
                    id,
                    true
                )
            )
        }
    }

    /**
     * Posts a ProgressEvent with the id and false; passed to HistoryTaskLauncher as
     * postProgressFalse.
     */
    object PostProgressFalse {
        fun postProgress(id: Long) {
            EventBus.getDefault().post(
                ProgressEvent(
                    id,
                    false
                )
            )
        }
    }
}

package cn.fenvaro.tools.soundmeter.backup.repository

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import f3.BackupTask
import f3.BackupTaskQueue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import o2.BackupDatabase
import app.clouddrive.CloudDriveDelegate
import s2.ActivityResult
import u2.DriveFile

class BackupRepository(
    private val application: Application
) {
    private var eventBus: BackupTaskQueue = BackupTaskQueue()
    private var driveClient: CloudDriveDelegate?
    private val pendingItems: MutableList<Pair<DriveFile, List<DriveFile>>>
    private var backupFolder: DriveFile? = null
    private var isSyncing: Boolean = false
    private var isRestoring: Boolean = false
    private var fileList: List<Pair<DriveFile, List<DriveFile>>>? = null
    private var restoreState: CloudRestoreState

    // Backup settings store, created on first use.
    private val preferences: SharedPreferences by lazy {
        application.getSharedPreferences(
            "backup_preferences",
            Context.MODE_PRIVATE
        )
    }

    enum class CloudRestoreState {
        NONE,
        DOWNLOAD,
        RESTORE_FILE
    }

    /**
     * While driveClient is null, loadCloudRestorePath returns null, checkCloudAuthorized returns
     * false, and setActivityResultCallback never calls its callback.
     */
    init {
        driveClient = null
        pendingItems = mutableListOf()
        restoreState = CloudRestoreState.NONE
    }

    /**
     * Get preference value for cloud_auto_backup.
     *
     * @return True if cloud auto backup is enabled, false otherwise.
     */
    fun isCloudAutoBackupEnabled(): Boolean {
        // Defaults to false, so auto backup stays off until it is explicitly enabled.
        return preferences.getBoolean("cloud_auto_backup", false)
    }

    /**
     * Set preference value for cloud_auto_backup.
     *
     * @param enabled True to enable cloud auto backup, false to disable.
     */
    fun setCloudAutoBackup(enabled: Boolean) {
        // apply() writes to disk asynchronously. A following getBoolean in this process already
        // sees the new value.
        preferences.edit().putBoolean("cloud_auto_backup", enabled).apply()
    }

    /**
     * Set preference value for backup_device_uuid.
     *
     * @param value The device UUID for backup.
     */
    fun setBackupDeviceUuid(value: String) {
        preferences.edit().putString("backup_device_uuid", value).apply()
    }

    /**
     * Get the current restore directory.
     */
    fun getBackupState(): DriveFile? {
        return backupFolder
    }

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
        driveClient?.handleActivityResult(
            application,
            activityForResult,
            object : BooleanCallback {
                override fun invoke(result: Boolean) {
                    callback.invoke(result)
                }
            }
        )
    }

    /**
     * Passes the activity to the drive client.
     *
     * @param activity The activity to use.
     * @return The client's result, or false if there is no client.
     */
    suspend fun checkCloudAuthorized(activity: Activity?): Boolean {
        return driveClient?.logout(activity) ?: false
    }

    /**
     * Queues a cloud backup task for the given id.
     *
     * @param activity The activity to use for backup.
     * @param autoDeleteHistory The id of the backup task.
     */
    suspend fun backupAudio(activity: Activity, autoDeleteHistory: Long) {
        backupWithPermission(
            activity,
            autoDeleteHistory,
            postProgressNoFlag = PostProgressNoFlag,
            postProgressTrue = PostProgressTrue,
            postProgressFalse = PostProgressFalse
        )
    }

    /**
     * Refresh the cloud restore files for the current directory.
     *
     * @return A list of refreshed cloud restore files for the current directory, or null.
     */
    suspend fun refreshCloudRestoreFiles(): List<DriveFile>? = withContext(Dispatchers.IO) {
        val fileList = pendingItems.filter {
            // Entries are matched by folder name only. When several entries share that name, the
            // first one wins.
            it.first.name == getBackupState()?.name
        }

        // 在fileList中获取文件夹的名字，如果等于currentRestoreDirectory的名字，继续执行loadCloudRestorePath()
        if (fileList.isNotEmpty()) {
            val pair = fileList.get(0)
            // 在pendingItems中获取pair的位置
            val index = pendingItems.indexOf(pair)
            // The entry is taken out at its position. loadCloudRestorePath puts the reloaded pair
            // back at the same index, so the list order is kept. If the load returns null, the
            // entry stays removed.
            pendingItems.removeAt(index)
            try {
                return@withContext loadCloudRestorePath(pair.first, index)
            } catch (e: CancellationException) {
                // Cancels the enclosing withContext scope with the exception's message, then
                // yields null.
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
    suspend fun loadCloudRestorePath(goal: DriveFile, index: Int): List<DriveFile>? =
        withContext(Dispatchers.IO) {
            val client = driveClient ?: return@withContext null
            val directoryFiles =
                client.queryFiles(
                    application,
                    "files(id, name, mimeType, parents, description, trashed)",
                    parentId = goal.id,
                    trashed = false,
                    error = RestorePathErrorHandler(this)
                ) ?: return@withContext null
            // Elements of queryFiles' result that are not DriveFile are dropped, so the returned
            // list can be shorter than the raw result.
            val driveFiles = directoryFiles.filterIsInstance<DriveFile>()
            Pair(goal, driveFiles).also {
                // An index of -1 appends. Any other value must lie between 0 and the list size, or
                // add throws IndexOutOfBoundsException.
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
        autoDeleteHistory: Long,
        permission: Boolean = true,
        postProgressNoFlag: (Long) -> Unit,
        postProgressTrue: (Long) -> Unit,
        postProgressFalse: (Long) -> Unit
    ) {
        // When auto backup is off, nothing is queued, including the recorded failures.
        if (!isCloudAutoBackupEnabled()) {
            return
        }
        eventBus.enqueue(
            BackupTask(
                "$autoDeleteHistory",
                HistoryTaskLauncher(
                    autoDeleteHistory,
                    this,
                    activity,
                    postProgressNoFlag,
                    postProgressFalse,
                    postProgressTrue
                )
            )
        )
        // With permission set to false, only the task for autoDeleteHistory is queued.
        if (!permission) {
            return
        }
        val backupLog = BackupDatabase.getInstance().failureDao()
        val failures = backupLog.getAllFailures()
        failures.forEach { failure ->
            eventBus.enqueue(
                BackupTask(
                    "${failure.id}",
                    BackupLauncher(
                        failure,
                        this,
                        activity,
                        postProgressNoFlag,
                        postProgressFalse,
                        postProgressTrue
                    )
                )
            )
            // Each failure is reported through postProgressNoFlag with its own id once its task is
            // queued.
            postProgressNoFlag.invoke(failure.id)
        }
    }

    /**
     * auto backup to cloud
     */
    suspend fun autoCloudBackupAudio(
        autoDeleteHistory: Long,
        postProgressNoFlag: () -> Unit,
        postProgressTrue: () -> Unit
    ) {
        withContext(Dispatchers.IO) {
            try {
                backupToCloud(autoDeleteHistory, ProgressLogger(this@BackupRepository))
                postProgressNoFlag.invoke()
            } catch (e: CancellationException) {
                e.printStackTrace()
                postProgressTrue.invoke()
            }
        }
    }

    companion object {
        @Volatile
        private var instance: BackupRepository? = null
        private var instanceFactory: ((Application) -> BackupRepository)? =
            RepositoryFactory

        fun getInstance(application: Application): BackupRepository {
            // Fast path without taking the lock. It relies on @Volatile so that a fully created
            // instance published by another thread is visible here.
            instance?.let {
                return it
            }
            return synchronized(this) {
                // Re-checked under the lock so two racing callers build only one repository. The
                // factory is cleared once it has produced the instance. The !! is only reached
                // while instance is still null, and the factory is still set at that point.
                instance ?: instanceFactory!!.invoke(application).also {
                    instance = it
                    instanceFactory = null
                }
            }
        }
    }
}

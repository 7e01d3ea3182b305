package cn.fenvaro.tools.soundmeter.backup.repository

import android.app.Application
import backupdata.BackupEntry
import app.clouddrive.CloudDriveDelegate
import event.ProgressEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import java.util.concurrent.CancellationException

// Members used here but declared in other parts of the class:
//   suspend fun invokeDeleteCloudFile(name: String)
//   suspend fun restoreCloudFiles(restore: Boolean, files: List<BackupEntry>?, handler: ((Int, Int, String) -> Unit)?, callback: (() -> Unit)?)
//   fun isCloudAutoBackupEnabled(): Boolean
class BackupRepository private constructor(application: Application) {
    private val application: Application = application

    private var driveClient: CloudDriveDelegate? = null
    private var cachedFiles: List<BackupEntry>? = null
    private var isPending = false
    private var isDownloading = false

    fun startBackup(title: String) {
        // Blocks the calling thread until the work is done
        runBlocking {
            // Returns without deleting anything when cloud auto-backup is off.
            if (!isCloudAutoBackupEnabled()) return@runBlocking
            try {
                invokeDeleteCloudFile(title)
            } catch (e: CancellationException) {
                // A null message is posted as the text "null"; progress -1 goes with it.
                EventBus.getDefault().post(ProgressEvent(-1f, e.message.toString()))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    suspend fun restoreFromCloud(
        isAutoRestore: Boolean,
        progressHandler: ((Int, Int, String) -> Unit)?,
        completionCallback: (() -> Unit)? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // Cleared on each call; if it is true after listing, the callback runs and no restore
        // happens.
        isPending = false

        // A non-empty cache from an earlier call skips the four-level listing below.
        if (cachedFiles.isNullOrEmpty()) {
            val driveFiles = driveClient?.fetchList(
                application = application,
                name = "SoundMeter",
                trashed = false,
                error = { cancel() }
            )
            // A null listing cancels this IO scope with a message, while an empty listing only
            // returns false.
            if (driveFiles == null) {
                cancel("获取 VoiceRecorder 文件目录失败")
                return@withContext false
            }
            if (driveFiles.isEmpty()) return@withContext false

            // 获取设备目录
            val deviceDir = driveFiles[0]
            val deviceFiles = driveClient?.fetchList(
                application = application,
                folderID = deviceDir.id,
                trashed = false,
                error = { cancel() }
            )
            if (deviceFiles == null) {
                cancel("获取 设备 目录文件内容失败")
                return@withContext false
            }
            if (deviceFiles.isEmpty()) return@withContext false

            // 获取下一级目录
            val timeGroupDir = deviceFiles[0]
            val timeDirs = driveClient?.fetchList(
                application = application,
                folderID = timeGroupDir.id,
                trashed = false,
                error = { cancel() }
            )
            if (timeDirs == null) {
                cancel("获取 设备 目录文件内容失败")
                return@withContext false
            }
            if (timeDirs.isEmpty()) return@withContext false


            // 获取最终文件列表
            val audioFiles = driveClient?.fetchList(
                application = application,
                folderID = timeDirs[0].id,
                trashed = false,
                error = { cancel() }
            )
            if (audioFiles == null) {
                cancel("获取 设备 目录文件内容失败")
                return@withContext false
            }
            // Items that are not BackupEntry are dropped, and an empty result is still passed on
            // to restore.
            cachedFiles = audioFiles.mapNotNull {
                it as? BackupEntry
            }
            if (isPending) {
                completionCallback?.invoke()
                return@withContext false
            }
        }

        restoreCloudFiles(isAutoRestore, cachedFiles, progressHandler, completionCallback)
        // Cleared only after restoreCloudFiles returns, so a throw leaves the cache for the next
        // call.
        cachedFiles = null
        return@withContext true
    }

    companion object {

        private lateinit var instance: BackupRepository

        fun initialize(application: Application) {
            instance = BackupRepository(application)
        }

        /**
         * Throws UninitializedPropertyAccessException until initialize has run, and a second
         * initialize replaces the instance.
         */
        val INSTANCE: BackupRepository get() = instance
    }
}

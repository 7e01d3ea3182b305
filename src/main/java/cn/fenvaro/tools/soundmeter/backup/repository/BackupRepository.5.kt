package cn.fenvaro.tools.soundmeter.backup.repository

import android.app.Application
import android.content.SharedPreferences
import android.os.Build
import backupdata.BackupEntry
import clouddata.DriveFile
import app.clouddrive.CloudDriveDelegate
import events.EventBus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

class BackupRepository(private val application: Application) {

    enum class CloudRestoreState {
        NONE,
        DOWNLOAD,
        RESTORE_FILE
    }

    private val eventBus: EventBus
    private var driveClient: CloudDriveDelegate? = null
    private val callback: Lazy<SharedPreferences>
    private val pendingItems: List<BackupItem>

    private fun getDeviceModel(): String {
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }



    private var fileList: MutableList<DriveFile>? = null

    private var restoreState = CloudRestoreState.NONE
    private var backupFolder: BackupEntry? = null



    // 在 record 目录下查找或创建以备份名命名的文件夹，再把文件同步进去
    private suspend fun backupToCloud(
        record: DriveFile,
        flag: Int,
        listener: Function3<*, *, *, *>,
        onComplete: (() -> Unit)?,
    ) {
        withContext(Dispatchers.IO) {

            val files: List<DriveFile>? = driveClient?.let {
                it.fetchFiles(
                    application,
                    parentId = record.id,
                    trashed = false,
                    onError = { error -> cancel(error.toString()) })
            }
            // If isSyncing is set by the time the listing returns, the listing is dropped and only
            // onComplete runs.
            if (isSyncing) {
                onComplete?.invoke()
                return@withContext
            }
            if (files == null)
            {
                // files is null when driveClient is null or no listing came back. That cancels
                // this IO scope with a message, while an empty listing goes on to create the
                // folder.
                cancel("获取设备文件夹内容失败")
                return@withContext
            }
            val backupName = getBackupName()
            // Only the first folder named getBackupName() is used, and any others with the same
            // name are ignored.
            val list = files.filter {it.name == backupName }
            //通过判断是否有备份文件名命的文件夹，来查看是否备份过,已经有备份的文件夹，直接备份到该文件夹中
            if (list.isNotEmpty()) {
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
                it.createFolder(
                    application,
                    backupName,
                    "application/vnd.google-apps.folder",
                    "Audio Data",
                    parentId = record.id,
                    onError = { error -> cancel(error.toString()) }
                )
            }
            // Same isSyncing check as after the listing, since the flag can change while the
            // folder is being created.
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
        // The walk takes the first "SoundMeter" entry, then its first child, then the child of
        // that named getBackupName(), then looks for filename among its files.
        withContext(Dispatchers.IO) {
            val files: List<DriveFile>? = driveClient?.let {
                it.fetchFiles(
                    application,
                    name = "SoundMeter",
                    trashed = false,
                    onError = { error -> cancel(error.toString()) })
            }
            if (files == null) {
                cancel("获取 VoiceRecorder 文件目录失败")
                return@withContext
            }
            // An empty level means there is nothing to delete, so it returns without cancelling.
            // Only a null result cancels.
            if (files.isEmpty())
            {
                return@withContext
            }
            val list = driveClient?.let {  it.fetchFiles(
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
            val list0 = driveClient?.let { it.fetchFiles(
                application,
                parentId = list[0].id,
                trashed = false,
                onError = { error -> cancel(error.toString()) }
            ) }
            if (list0 == null) {
                cancel("获取 日期下 目录文件内容失败")
                return@withContext
            }
            val listt = list0.filter { it.name == getBackupName() }
            if (listt.isEmpty())
            {
                return@withContext
            }
            val list1 = driveClient?.let {it.fetchFiles(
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
            // fetchList runs only on the first file named filename, and later duplicates are left
            // alone.
            for (r in list1) {
                if (r.name == filename) {
                    driveClient?.let { it.fetchList(application, r.id) { error -> cancel(error.toString()) } }
                    break
                }
            }
        }
        return
    }



    private fun getPreferences(): SharedPreferences {
        // The preferences are created on first access and reused after that.
        return callback.value
    }

    private var isSyncing = false
    private var isDownloading = false


    companion object {
        @Volatile
        private var instance: BackupRepository? = null
        private var instanceFactory: (Application) -> BackupRepository = { BackupRepository(it) }

    }
}

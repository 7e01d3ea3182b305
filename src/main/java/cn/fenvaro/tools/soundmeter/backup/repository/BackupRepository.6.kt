package cn.fenvaro.tools.soundmeter.backup.repository

import android.app.Activity
import android.app.Application
import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import app.clouddrive.CloudDriveDelegate
import u2.BackupEntry

class BackupRepository private constructor(private val application: Application) {
    var restoreState: CloudRestoreState? = null
    private var driveClient: CloudDriveDelegate? = null

    private var pendingItems = ArrayList<Pair<BackupEntry, List<BackupEntry>>>()

    private var isSyncing: Boolean = false

    companion object {
        @Volatile
        private var instance: BackupRepository? = null
        /**
         * Double-checked locking with a volatile field builds one instance. The first Application
         * passed is kept, and later arguments are ignored.
         */
        fun getInstance(application: Application): BackupRepository? {
            if (instance == null) {
                synchronized(BackupRepository::class.java) {
                    if (instance == null) {
                        instance = BackupRepository(application)
                    }
                }
            }
            return instance
        }
    }


    enum class CloudRestoreState {
        NONE,

        DOWNLOAD,
        RESTORE_FILE;
    }

    /**
     * Walks the "SoundMeter" root, then the device folder, then the backup folder. Each (folder,
     * children) pair found is appended to pendingItems and its folder reported to the callback. A
     * null return means either that a listing failed or that the walk finished below the level
     * that is returned.
     */
    suspend fun autoLoadCloudRestorePath2(callback: ((BackupEntry) -> Unit)?):
            Pair<BackupEntry, List<BackupEntry>>? = withContext(Dispatchers.IO) {
        // Reuse an already loaded directory that matches the current restore target
        if (backupState != null) {
            Log.d("TAG_BACKUP", "autoLoadCloudRestorePath()-----currentRestoreDirectory: $backupState")
            Log.d("TAG_BACKUP", "autoLoadCloudRestorePath()-----loadCloudRestoreDirectory: $pendingItems")
            // The cache is reused only when exactly one cached pair matches the restore target's
            // name. The callback then fires for each cached folder in insertion order, up to and
            // including the match.
            val directories = pendingItems.filter { it.first.name == backupState!!.name }
            if (directories.isNotEmpty()) {
                if (directories.size == 1) {
                    pendingItems.forEach {
                        callback?.invoke(it.first)
                        if (it.first.name == backupState!!.name) {
                            return@withContext it
                        }
                    }
                }
            }
        }

        // A missing client or a failed listing yields null. onError cancels the coroutine running
        // this block.
        val cloudRootFiles: List<BackupEntry> = driveClient?.listFolder(
            application,
            folderName = "SoundMeter",
            trashed = false,
            onError = { cancel() })?.filterIsInstance<BackupEntry>() ?: return@withContext null
        if (cloudRootFiles.isEmpty()) {
            return@withContext null
        }
        val rootDirectories = cloudRootFiles.filter { it.isFolder }
        if (rootDirectories.isEmpty()) {
            return@withContext null
        }
        // Only the first folder in listing order is used as the root.
        val rootDirectory: BackupEntry = rootDirectories[0]
        if (rootDirectory.parentIds().isEmpty()) {
            return@withContext null
        }
        // Loading continues only when this lookup returns null. Any non-null result ends the load
        // with null.
        driveClient?.fetchList(application,
            fileId = rootDirectory.parentIds()[0],
            onError = { cancel() })
            ?.run { return@withContext null }

        val cloudDeviceFiles: List<BackupEntry> = driveClient?.listFolder(
            application,
            parentId = rootDirectory.id,
            trashed = false,
            onError = { cancel() })?.filterIsInstance<BackupEntry>() ?: return@withContext null
        if (cloudDeviceFiles.isEmpty()) {
            return@withContext null
        }
        var item = Pair<BackupEntry, List<BackupEntry>>(rootDirectory, cloudDeviceFiles)
        Log.d("TAG_BACKUP",
            "autoLoadCloudRestorePath---rootDirectory: $rootDirectory-----cloudDeviceFiles: $cloudDeviceFiles")
        pendingItems.add(item)
        callback?.invoke(rootDirectory)
        // For example, MANUFACTURER "Xyz" and MODEL "A1" give "Xyz A1". This must equal the cloud
        // folder name exactly.
        val currentDeviceName = "${Build.MANUFACTURER} ${Build.MODEL}"

        val cloudDeviceDirectories =
            cloudDeviceFiles.filter { it.isFolder && it.name == currentDeviceName }

        if (cloudDeviceDirectories.isNotEmpty()) {
            val currentDeviceDirectory: BackupEntry = cloudDeviceDirectories[0]
            val cloudAllRecordDirectories: List<BackupEntry> = driveClient?.listFolder(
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
                "${cloudAllRecordDirectories.firstOrNull()?.name}---backupDeviceUUID: $backupName")
            val files: List<BackupEntry> = cloudAllRecordDirectories.filter { it.name == backupName }
            // When no folder matches backupName, the device-level pair is returned so the caller
            // can choose.
            if (files.isEmpty()) {
                return@withContext item
            }
            val audioDirectory = files.first()

            val audioRecordFiles: List<BackupEntry> = driveClient?.listFolder(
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

            callback?.invoke(audioDirectory)
        } else {
            // Without a matching device folder, the first entry is taken whether or not it is a
            // folder.
            val autoBackupDirectory: BackupEntry = cloudDeviceFiles[0]

            val cloudAutoBackupFiles: List<BackupEntry> = driveClient?.listFolder(
                application,
                parentId = autoBackupDirectory.id,
                trashed = false,
                onError = { cancel() })?.filterIsInstance<BackupEntry>() ?: return@withContext null
            item = Pair(autoBackupDirectory, cloudAutoBackupFiles)
            Log.d("TAG_BACKUP",
                "autoLoadCloudRestorePath---autoBackupDirectory: $autoBackupDirectory-----autoDataFiles: $cloudAutoBackupFiles")
            pendingItems.add(item)
            callback?.invoke(autoBackupDirectory)

            // Empty gives null. A single entry is descended into. Several entries return this
            // level's pair for selection.
            if (cloudAutoBackupFiles.isEmpty()) {
                return@withContext null
            } else if (cloudAutoBackupFiles.size == 1) {
                val autoSyncDirectory = cloudAutoBackupFiles[0]
                val autoSyncFiles: List<BackupEntry> = driveClient?.listFolder(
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
        // The full-depth paths end here, so their results reach the caller only through
        // pendingItems and the callback.
        return@withContext null
    }

    fun getCloudRestoreState():CloudRestoreState?{
        // Reading the state also sets isDownloading to true.
        this.isDownloading = true
        return restoreState
    }

    private var isDownloading: Boolean=false
    fun restoreIfNeeded(activity: Activity, id: Long){
        // Blocks the calling thread until backupAudio returns. Afterwards isBusy is always true.
        runBlocking {
            if (isCloudAutoBackupEnabled()) {
                if (!isBusy) {
                    isBusy = true
                }
                backupAudio(activity, id)
            }
        }
    }

    fun markStarted() {
        isSyncing = true
    }
}

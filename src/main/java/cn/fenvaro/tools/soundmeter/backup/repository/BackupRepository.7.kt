package cn.fenvaro.tools.soundmeter.backup.repository

import android.app.Activity
import android.app.Application
import cn.fenvaro.tools.soundmeter.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import app.clouddrive.CloudDriveDelegate
import r2.DriveFile
import u2.BackupEntry

// This file holds part of the BackupRepository class: the sign-in request, the check for an
// existing cloud backup, and the backup run that prepares the backup folder and uploads to it.
// Members used here but declared in other parts of the class:
//   suspend fun uploadFolder(folder: DriveFile, interval: Int, progress: ((String, Int, Int) -> Unit)?, callback: (() -> Unit)?)
//   fun ensureBackupName()
class BackupRepository(private val application: Application, private val list: List<BackupItem>) {

    // Checked between backup steps; when set, backup() stops and calls its callback.
    private var isSyncing = false

    private var driveClient: CloudDriveDelegate? = null

    /**
     * Returns true only if some third-level folder under the first "SoundMeter" folder holds at
     * least one BackupEntry; any failed listing or missing client returns false.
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
                        // Only the first folder named "SoundMeter" is inspected; any others are
                        // ignored.
                        val firstSelected = selectedFiles[0]
                        if (firstSelected.parents.isEmpty()) {
                            return@withContext false
                        } else {
                            // The walk continues only when looking up the first parent returns
                            // null.
                            if (driveClient?.let { client ->
                                    client.getFile(application, fileId = firstSelected.parents[0])
                                } == null) {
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
                                                // Stops at the first non-empty listing, so not every
                                                // subfolder is listed.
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

    /**
     * Returns false without a client; otherwise the result of signIn is passed through.
     */
    suspend fun requestSignIn(activity: Activity): Boolean {
        return withContext(Dispatchers.IO) {
            val presenter = driveClient
            if (presenter == null) {
                false
            } else {
                presenter.signIn(activity)
            }
        }
    }

    /**
     * interval.toInt() keeps only the low 32 bits, so values outside the Int range change value.
     */
    suspend fun backup(interval: Long, progress: ((String, Int, Int) -> Unit)?, callback: (() -> Unit)?) {
        withContext(Dispatchers.IO) {
            // Cleared at the start so a stop requested during an earlier run does not end this one
            // at once.
            isSyncing = false
            progress?.invoke(application.getString(R.string.initialize_backup_folder), 0, 1)
            ensureBackupName()
            var voiceRecorder: List<DriveFile?>? = null
            val presenter = driveClient
            if (presenter != null) {
                voiceRecorder = presenter.listFiles(application, name = "SoundMeter", trashed = false,
                    onError = { error -> cancel(error.toString()) })
            }
            // Checked after each remote call, so a stop takes effect between steps and the
            // callback still runs.
            if (isSyncing) {
                callback?.invoke()
                return@withContext
            }
            // A null list means the listing failed, while an empty list means no folder exists yet
            // and one is created below.
            if (voiceRecorder == null) {
                cancel("获取 VoiceRecorder 文件目录失败")
            } else if (voiceRecorder.isNotEmpty()) {
                val selectedFiles = voiceRecorder.filterIsInstance<BackupEntry>()
                    .filter { entry -> entry.isFolder }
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
                        // Uploads into the existing folder only when looking up its first parent
                        // returns null.
                        if (parentFile != null) {
                            return@withContext
                        }

                        try {
                            uploadFolder(firstSelected, interval.toInt(), progress, callback)
                        } catch (e: java.util.concurrent.CancellationException) {
                            e.printStackTrace()
                            cancel(e.message.toString())
                        }
                    }
                }
            } else {
                val folder = driveClient?.let { client ->
                    client.createFolder(application, "SoundMeter",
                        "application/vnd.google-apps.folder", parentId = null,
                        onError = { error -> cancel(error.toString()) })
                }
                if (isSyncing) {
                    callback?.invoke()
                    return@withContext
                }
                // createFolder returns null on failure, so the run is cancelled before any upload.
                if (folder == null) {
                    cancel("创建应用目录 VoiceRecorder 文件夹失败")
                    return@withContext
                }

                try {
                    uploadFolder(folder, interval.toInt(), progress, callback)
                } catch (e: java.util.concurrent.CancellationException) {
                    e.printStackTrace()
                    cancel(e.message.toString())
                }
            }
        }
    }
}

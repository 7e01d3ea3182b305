package cn.fenvaro.tools.soundmeter.backup.repository

import android.app.Application
import app.clouddrive.CloudDriveDelegate
import cloudentry.BackupEntry
import cloudmodel.SoundRecorder
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.models.HistoryModel
import com.google.api.client.http.ByteArrayContent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext

/**
 * Writes backup files through driveClient. While driveClient is null every drive call yields null,
 * so each operation cancels instead of writing.
 */
class BackupRepository(private val application: Application) {
    private var driveClient: CloudDriveDelegate? = null
    private var checkBackupFolder = false
    private lateinit var soundRecorderLists: List<SoundRecorder>
    private val backupEntryLists: MutableList<BackupEntry> = ArrayList()
    private lateinit var currentFolder: BackupEntry
    private val backupScope by lazy { CoroutineScope(Dispatchers.IO) }

    private suspend fun saveBackupFile(
        title: String,
        fileName: String,
        content: String,
        folder: SoundRecorder,
        index: Int,
        size: Int,
        playingJob: ((String, Int, Int) -> Unit)?
    ) {
        // Failures cancel this withContext scope rather than returning an error, so the caller
        // sees a CancellationException carrying the message passed to cancel().
        withContext(Dispatchers.IO) {
            val lists = driveClient?.fetchList(
                application,
                parents = folder.id,
                trashed = false,
                onError = { cancel() }
            ) ?: run {
                cancel("获取音频目录 ${folder.name} 文件内容失败")
                return@withContext
            }
            // Only the first non-folder entry whose name equals fileName is used. Later duplicates
            // and folders with that name are ignored.
            var existing: SoundRecorder? = null
            for (file in lists) {
                if (file is BackupEntry && !file.isFolder() && file.name == fileName) {
                    existing = file
                    break
                }
            }
            // An existing file is overwritten only when its content differs, so an unchanged
            // backup costs a download but no write.
            if (existing != null) {
                playingJob?.invoke(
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
                if (content == remoteContent) {
                    playingJob?.invoke(
                        "$title:${
                            String.format(
                                application.getString(R.string.file_version_consistency_des),
                                fileName,
                            )
                        }",
                        index, size
                    )
                } else {
                    playingJob?.invoke(
                        "$title:${
                            String.format(
                                application.getString(R.string.file_version_not_consistency_des),
                                fileName,
                            )
                        }",
                        index, size
                    )
                    // Updating by existing.id replaces the content of that same drive file rather
                    // than adding a second file with the same name.
                    val updateFile = driveClient?.updateFile(
                        application,
                        existing.id,
                        mediaContent = ByteArrayContent.fromString("application/json", content)
                    ) { cancel() }
                    if (updateFile == null) {
                        cancel("更新 $fileName 文件内容失败")
                    } else {
                        playingJob?.invoke(
                            "$title:${String.format(application.getString(R.string.file_updated_success_des), fileName)}",
                            index, size
                        )
                    }
                }
            } else {
                //文件不存在创建文件
                playingJob?.invoke(
                    "$title:${
                        String.format(
                            application.getString(R.string.creating_file_des),
                            fileName,
                        )
                    }",
                    index, size
                )
                // Created as application/json inside folder.id, the same folder that was just
                // listed, so the next run finds it and compares instead of creating it again.
                val uploadFile = driveClient?.uploadFile(
                    application,
                    fileName,
                    "application/json",
                    mediaContent = ByteArrayContent.fromString("application/json", content),
                    parents = folder.id,
                    onError = { cancel() }
                )
                if (uploadFile == null) {
                    cancel("创建 $fileName 文件失败")
                } else {
                    playingJob?.invoke(
                        "$title:${String.format(application.getString(R.string.creating_file_success_des), fileName)}",
                        index, size
                    )
                }
            }
        }
    }

    private suspend fun backupHistoryModel(
        folder: SoundRecorder,
        historyModel: HistoryModel,
        index: Int,
        size: Int,
        playingJob: ((String, Int, Int) -> Unit)?
    ) {
        withContext(Dispatchers.IO) {
        }
    }

    private suspend fun syncAutomaticBackup(
        folder: SoundRecorder,
        index: Int,
        callback: ((String, Int, Int) -> Unit)?,
        onDone: (() -> Unit)?
    ) {
        withContext(Dispatchers.IO) {
            val lists =
                driveClient?.fetchList(application, parents = folder.id, trashed = false, onError = {
                    cancel("获取 Automatic Backups 目录文件内容失败")
                    return@fetchList
                })
            // When busy, onDone is still invoked so the caller is released, and nothing is written
            // or cancelled.
            if (isBusy()) {
                onDone?.invoke()
                return@withContext
            }
            if (lists == null) {
                cancel("获取 Automatic Backups 目录文件内容失败")
                return@withContext
            }
            var backup: SoundRecorder? = null
            // The device's folder is matched by exact name against getDeviceName(). If several
            // match, the first in the listing wins.
            val filter = lists.filter { it.name == getDeviceName() }
            if (filter.isNotEmpty()) backup = filter[0]
            if (backup != null) {
                // A cancellation from the nested backup is logged and re-raised as a cancellation
                // of this scope, keeping its message.
                try {
                    invokeBackupToCloud(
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
                backup = driveClient?.uploadFile(
                    application, getDeviceName(),
                    "application/vnd.google-apps.folder",
                    parents = folder.id,
                    onError = {
                        cancel("创建设备文件夹失败")
                        return@uploadFile
                    })
                // Busy is checked again because creating the folder took another network round
                // trip.
                if (isBusy()) {
                    onDone?.invoke()
                    return@withContext
                }
                if (backup != null) {
                    try {
                        invokeBackupToCloud(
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

    companion object
}

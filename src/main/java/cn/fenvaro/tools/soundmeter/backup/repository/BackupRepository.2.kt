package cn.fenvaro.tools.soundmeter.backup.repository

import android.os.Build
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.models.History
import cn.fenvaro.tools.soundmeter.models.HistoryModel
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import r2.DriveFile
import app.storage.DateUtils
import u2.BackupEntry
import z8.a_2

class BackupRepository {

    internal class BackupFolderSyncTask(
        private val model: HistoryModel,
        private val repository: BackupRepository,
        private val folder: DriveFile,
        private val callback: ((String, Int, Int) -> Unit)?,
        private val progress: Int,
        private val total: Int
    ) {
        /**
         * Failures never throw here. They cancel the given scope with a message and return.
         */
        suspend fun sync(scope: CoroutineScope) {
            val deviceName = Build.MANUFACTURER + " " + Build.MODEL
            val desContent = "Audio Backup Directory by ${deviceName}_${model.id}"
            val driveClient = repository.driveClient
            val files = driveClient?.let {
                it.queryFiles(
                    repository.application,
                    "files(id, name, mimeType, parents, description, trashed)",
                    folderId = folder.id,
                    trashed = false,
                    onError = { errorMsg -> scope.cancel(errorMsg) }
                )
            }
            // The result is also null when there is no drive client, not only when the query
            // fails.
            if (files == null) {
                val errorMsg = "获取设备ID目录内的音频文件夹内容失败"
                scope.cancel(errorMsg)
                return
            }
            val hid = model.id
            val history = Gson().fromJson( model.historyJson, History::class.java)
            // A history without a title is named by its formatted start time, and that name is
            // used for matching and for creating the folder.
            val fileName = history.title ?: DateUtils.formatDate(history.startTime)
            // Folders that still carry the generic description are tagged with this device and history
            files.filter { it is BackupEntry && it.isFolder() && it.description == "Audio Backup Directory" }.let {
                if (it.isNotEmpty()) {
                    // This works on the list as it was fetched, so the filters below still see the
                    // old generic descriptions.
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
            // A folder already named after the history takes priority over a description match,
            // and only the first match is used.
            files.filter { it is BackupEntry && it.isFolder() && it.name == fileName }.let {
                if (it.isNotEmpty()) {
                    callback?.invoke(
                        String.format(
                            repository.application.getString(R.string.folder_created_des), fileName
                        ), progress, total
                    )
                    repository.uploadHistoryModel(
                        it[0], model, history, fileName, progress, total, callback
                    )
                    return
                }
            }
            // The description ends with "_<history id>", so the text after the last '_' is the id
            // even if the device name has underscores. For example, "Audio Backup Directory by X
            // Y_42" gives "42".
            files.filter { it is BackupEntry && it.isFolder() && it.description?.substringAfterLast('_') == hid.toString() }.let {
                if (it.isEmpty()) {
                    callback?.invoke(
                        String.format(
                            repository.application.getString(R.string.creating_folder_des), fileName
                        ), progress, total
                    )
                    // A null result covers both a failed create and a missing drive client. Either
                    // way the scope is cancelled below.
                    val createFile = repository.driveClient?.let { client ->
                        client.createFile(
                            repository.application,
                            folderName = fileName,
                            mimeType = "application/vnd.google-apps.folder",
                            desc = desContent,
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
                        repository.uploadHistoryModel(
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
                    // A folder tagged with this history id but under another name means the title
                    // changed. It is renamed to the current title and retagged for this device.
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
                        repository.uploadHistoryModel(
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

    class HistoryModelTypeToken : a_2<HistoryModel>()
}

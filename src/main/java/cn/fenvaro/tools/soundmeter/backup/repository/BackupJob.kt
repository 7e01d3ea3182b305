package cn.fenvaro.tools.soundmeter.backup.repository

import android.util.Log
import cn.fenvaro.tools.soundmeter.R
import database.HistoryDatabase
import drive.DriveFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

  /**
   * Reports the backup progress, then backs up either the single history entry
   * given by [modelId] or every local entry. A full backup first deletes the
   * remote files whose history entry no longer exists locally.
   */
 internal class BackupJob(
    private val progress: ((String, Int, Int) -> Unit)?,
    private val repository: BackupRepository,
    private val folder: DriveFile,
    private val subFolder: DriveFile,
    private val onDone: (() -> Unit)?,
    private val modelId: Int,
    
) {
    /**
     * Reports the setup messages at step 0 of 1, then runs either a single-entry sync or a full
     * sync. It returns early when a stop is requested, when the id is unknown, or when a remote
     * delete fails.
     */
    suspend fun run(scope: CoroutineScope) {
        val context = repository.application
        progress?.invoke(context.getString(R.string.initialize_backup_folder_success), 0, 1)
        progress?.invoke(
            String.format(
                context.getString(R.string.backup_folder_path_is),
                "/SoundMeter/" + folder.name + "/" + subFolder.name
            ), 0, 1
        )
        progress?.invoke(context.getString(R.string.start_backing_des), 0, 1)

        // Give up when a stop of the backup has been requested
        if (repository.isBackupStopped()) {
            onDone?.invoke()
            return
        }

        if (modelId != 0) {
            // If we are synchronizing only one model, gather the data directly
            val historyDb = HistoryDatabase.getInstance(context.applicationContext)
            historyDb.findById(modelId)?.also { model ->
                try {
                    repository.backupHistoryModel(subFolder, model, 0, 1, progress)
                } catch (e: CancellationException) {
                    e.printStackTrace()
                    // A cancelled single sync cancels the whole scope, using the exception message
                    // as the reason.
                    scope.cancel(e.message.toString())
                }
            } ?: run {
                // An unknown id ends the job here, so neither the success message nor onDone is
                // reported.
                return
            }
        } else {
            // Fetch the remote file list of the backup folder
            val files = repository.driveClient?.listFiles(context,"files(id, name, mimeType, parents, description, trashed)",parentId = subFolder.id,trashed = false,onError = { errorMsg -> scope.cancel(errorMsg) })
            val historyModels =
                HistoryDatabase.getInstance(context.applicationContext).getAllHistory()
            // Delete the remote files whose local record no longer exists
            if (files != null && files.isNotEmpty()) {
                // A remote file is kept only when its parsed id matches some local entry id.
                for (file in files) {
                    var isNeedDelete = true
                    for (model in historyModels) {
                        // The entry id is the text after the last underscore (the device name
                        // may hold one), so "abc_12" gives 12. Without an underscore, the whole
                        // description is parsed. A null description counts as id 0.
                        val backId = if (file.description == null) 0 else file.description?.substring(
                            file.description!!.lastIndexOf("_") + 1
                        )?.toInt()
                        Log.d("BackupManager", "backupId:$backId   name:" + file.name + "  localDataId:" + model.id)
                        if (backId == model.id) {
                            isNeedDelete = false
                            break
                        }
                    }
                    if (isNeedDelete) {
                        val result = repository.driveClient?.deleteFile(context,file.id,{ errorMsg -> scope.cancel(errorMsg) })
                        // A null result comes either from a missing drive client or from a failed
                        // delete. Either one stops the job before any upload.
                        if (result == null) {
                            Log.d("BackupManager", "删除 " + file.name + " 文件失败")
                            return
                        } else {
                            Log.d("BackupManager", "删除 " + file.name + " 文件成功")
                        }
                    }
                }
            }
            for (i in historyModels.indices) {
                // Give up when a stop of the backup has been requested
                if (repository.isBackupStopped()) {
                    onDone?.invoke()
                    return
                }
                try {
                    // Steps are numbered from 1 out of size + 1. For 3 entries, that gives steps 1
                    // to 3 of 4, followed by 100 of 100 at the end.
                    repository.backupHistoryModel(subFolder, historyModels[i], i + 1, historyModels.size + 1, progress)
                } catch (e: CancellationException) {
                    // An entry whose own sync failed is only logged, and the loop moves on to the
                    // next one; a cancelled job stops here.
                    e.printStackTrace()
                    scope.ensureActive()
                }
            }
        }

        progress?.invoke(context.getString(R.string.backup_success_des), 100, 100)
    }
}

package cn.fenvaro.tools.soundmeter.backup.repository

import android.app.Application
import android.content.Context
import app.clouddrive.CloudDriveDelegate
import cloudfile.BackupEntry
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.models.History
import cn.fenvaro.tools.soundmeter.models.HistoryModel
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import database.HistoryDatabase
import events.EventBus
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.storage.DateUtils
import app.storage.RecordFiles

// This excerpt is one part of the BackupRepository class. It holds the restore flow that
// pulls the history backup from the cloud folder, merges it with local history and copies
// the related audio files. The members it uses but that are declared elsewhere are:
//   fun setPending(value: Boolean)
//   fun isPending(): Boolean
//   suspend fun deleteLocalBackup(id: Long)
//   suspend fun deleteCloudBackup(id: Long)
class BackupRepository private constructor(context: Context) {
    companion object {}

    enum class CloudRestoreState {
        NONE, DOWNLOAD, RESTORE_FILE
    }

    private val application: Application
    private val eventBus: EventBus
    private val lazyValue: Lazy<Any>

    private var isDownloading = false

    // ----------------------------- 还原 --------------------------------

    val pendingItems: List<Any> = ArrayList()
    var fileList: List<BackupEntry>? = null
    var backupFolder: BackupEntry? = null
    var isSyncing: Boolean = false
    private var mCloudDriveDelegate: CloudDriveDelegate? = null
    private var restoreState: CloudRestoreState? = null

    /**
     * Restores each backup folder: reads its history.json, merges that record into the local
     * history database, then copies the matching audio file. Returns false when stopped or when a
     * folder listing fails, and true otherwise, including when there is nothing to restore.
     */
    suspend fun restoreCloudFiles(
        remoteRemove: Boolean,
        backupEntries: List<BackupEntry>?,
        onProgress: ((String, Int, Int) -> Unit)?,
        onStopped: (() -> Unit)?
    ): Boolean {
        return withContext(Dispatchers.IO) {
            // Clears the stop flag first, so a stop request left over from an earlier run does not
            // end this one at its first check.
            setPending(false)
            // A null or empty entry list counts as a successful restore with no work done.
            if (backupEntries == null || backupEntries.isEmpty()) {
                return@withContext true
            }
            onProgress?.invoke(
                application.getString(R.string.data_initialize_desc), 0, 1
            )

            backupEntries.forEachIndexed { index, entry ->
                restoreState = CloudRestoreState.DOWNLOAD

                // The stop flag is checked before each download, after each listing and after each
                // merge, so a stop takes effect between steps rather than in the middle of one.
                if (isPending()) {
                    onStopped?.invoke()
                    return@withContext false
                }

                onProgress?.invoke(
                    String.format(
                        application.getString(R.string.start_fetching_file_data_desc),
                        entry.name
                    ), 0, 1
                )
                val backFileName = entry.name
                "BackupFileName: $backFileName"
                if (entry.isFolder) {
                    val result = mCloudDriveDelegate?.listFolder(
                        application,
                        folderId = entry.id,
                        recursive = false
                    ) {
                        // Cancelling here cancels the whole withContext scope, so a failed or
                        // aborted listing ends every remaining entry as well, not just this
                        // folder.
                        cancel()
                    }

                    // A null listing means this folder cannot be read, and the restore reports
                    // failure.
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
                    if (isPending()) {
                        onStopped?.invoke()
                        return@withContext false
                    }

                    var changeVersion = true
                    // Only folders that hold a history.json are restored. Other folders are
                    // skipped.
                    val backupNoteFile = resultBackupNoteFiles.filter { it.name == "history.json" }

                    if (backupNoteFile.isEmpty()) {
                        // A labelled return from forEachIndexed acts as continue and moves on to
                        // the next entry.
                        return@forEachIndexed
                    }

                    val backupNoteFileEntry = backupNoteFile[0]
                    val noteFileOutputStream = mCloudDriveDelegate?.downloadStream(
                        application,
                        backupNoteFileEntry.id
                    ) {
                        cancel()
                    }
                    if (noteFileOutputStream == null) {
                        // A missing stream cancels the scope, so the restore ends by cancellation
                        // rather than by returning false.
                        cancel("Download failed for noteFileOutputStream, cancelling all jobs.")
                    }

                    val noteData = withContext(Dispatchers.IO) {
                        readHistoryStream(noteFileOutputStream)
                    }
                    val gson = Gson()
                    val data = noteData//文件里面读出的内容
                    val backNoteData: HistoryModel? = gson.fromJson(data, object :
                        TypeToken<HistoryModel>() {}.type)
                    if (null != backNoteData) {
                        val backId = backNoteData.id
                        "backId：$backId"
                        // historyJson is itself a JSON string, so the record is decoded a second
                        // time to reach the History fields.
                        val history = gson.fromJson(
                            backNoteData.historyJson,
                            History::class.java
                        )
                        // The title is the match key below, and it falls back to a title built
                        // from startTime. Local rows get the same fallback so both sides compare
                        // alike.
                        val title = history.title ?: DateUtils.formatDate(history.startTime)
                        val localPath = history.path
                        // Audio is copied only when the backup records a path, and only while no
                        // branch below finds the recording already present.
                        var needCopy = localPath != null

                        var existInDb = false
                        val databaseHelper = HistoryDatabase.getInstance(application)
                        // Local rows are matched by title first. Only the first row with the same
                        // title is handled, because the loop breaks after it.
                        for (model in databaseHelper.allHistory) {
                            val historyInner = gson.fromJson(
                                model.historyJson,
                                History::class.java
                            )
                            val date = historyInner.title ?: DateUtils.formatDate(historyInner.startTime)
                            if (title != date) {
                                continue
                            }
                            // These six fields together decide whether two records describe the
                            // same recording. mark and remark are left out because they are user
                            // edits.
                            if (historyInner.startTime == history.startTime &&
                                historyInner.duration == history.duration &&
                                historyInner.avgValue == history.avgValue &&
                                historyInner.minValue == history.minValue &&
                                historyInner.maxValue == history.maxValue &&
                                historyInner.storageVolume == history.storageVolume
                            ) {
                                // Same recording: the row is rewritten only when the notes differ.
                                // Otherwise the version is unchanged and no success message is
                                // shown.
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
                                        val delete = file.delete()
                                        "数据不一致，不是同一个文件，需要覆盖，将本地的文件删除:${historyInner.path}---$delete"
                                    }
                                }
                                databaseHelper.deleteHistory(model.id)
                                // A row may still hold the backup's id. If it is the same
                                // recording it is updated in place rather than inserted again.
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
                                                // Paths are compared by directory, e.g. "/r/a.mp3"
                                                // gives "/r". The file is renamed to the title only
                                                // when the backup's path and the row's path share a
                                                // directory.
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
                                    databaseHelper.insertHistory(backNoteData)
                                }
                            } else {
                                // Without remoteRemove, a conflicting local record is kept and the
                                // backup is neither written nor copied.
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
                        // No title match: the backup's id decides between updating, inserting with
                        // a new id, or inserting as is.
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
                                        // Another recording already holds backId, so the id is set
                                        // to 0 before insert to avoid reusing it.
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
                                // No row holds backId, so the backup is inserted with its own id.
                                databaseHelper.insertHistory(backNoteData)
                            }
                        }
                        if (needCopy && localPath != null) {
                            // The audio file is looked up by name in the same cloud folder, e.g.
                            // "/r/a.mp3" gives "a.mp3".
                            val fileName = localPath.substring(localPath.lastIndexOf("/") + 1)
                            val mp3FileList =
                                resultBackupNoteFiles.filter { it.name == fileName }

                            if (mp3FileList.isNotEmpty()) {
                                // The copy runs as a child of the withContext scope. withContext
                                // does not return until the child finishes, so the copy also
                                // delays the final result.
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
                        "恢复了历史数据： $localPath"
                        if (isPending()) {
                            onStopped?.invoke()
                            return@withContext false
                        }

                        // From here on, this entry is past its download and merge steps.
                        restoreState = CloudRestoreState.RESTORE_FILE

                        // The restored backup is removed both locally and in the cloud. This
                        // happens only after the merge, so a stop before this point keeps the
                        // backup.
                        deleteLocalBackup(backId.toLong())
                        deleteCloudBackup(backId.toLong())

                        // The success message is skipped when the record matched exactly or the
                        // local record was kept.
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



}

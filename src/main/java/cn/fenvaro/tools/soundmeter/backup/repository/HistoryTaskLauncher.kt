package cn.fenvaro.tools.soundmeter.backup.repository

import android.app.Activity
import cn.fenvaro.tools.soundmeter.models.History
import com.google.gson.Gson
import database.HistoryDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import queue.TaskHandle

/**
 * 一个用于在后台线程中启动一个任务以备份历史记录到云盘的工具类。
 *
 * @property historyId 历史记录的ID。
 * @property repository 备份和恢复数据的Repository对象。
 * @property activity 当前的Activity对象。
 * @property onStarted 任务已开始的回调函数。
 * @property onFailed 任务已失败的回调函数。
 * @property onFinished 任务已完成的回调函数。
 */
internal class HistoryTaskLauncher(
    private val historyId: Long,
    private val repository: BackupRepository,
    private val activity: Activity,
    private val onStarted: (Long) -> Unit,
    private val onFailed: (Long) -> Unit,
    private val onFinished: (Long) -> Unit
) : (TaskHandle) -> Job {
    /**
     * 任务启动函数。
     */
    override fun invoke(handle: TaskHandle): Job {
        return launch(handle)
    }
    
    /**
     * 启动一个任务以备份历史记录到云盘。
     *
     * @param handle 任务句柄。
     * @return 任务的Job对象。
     */
    fun launch(handle: TaskHandle): Job {
        // The coroutines launched in the two callbacks below are children, so the returned Job
        // finishes only after them.
        return CoroutineScope(Dispatchers.IO).launch {
            val scope = this
            // The database lookup takes an Int, so historyId is converted with toInt().
            val historyModel = HistoryDatabase.getInstance(
                repository.application
            ).findById(historyId.toInt())

            val history: History? = Gson().fromJson(
                historyModel?.historyJson,
                History::class.java
            )

            // If the JSON yields no History, the cloud backup is deleted, and the task returns
            // without any callback or handle.complete().
            if (history == null) {
                repository.deleteSuccessRecord(historyId)
                return@launch
            }

            // A failed sign-in counts as a task failure and also turns automatic cloud backup off.
            val signInSuccess = repository.requestSignIn(activity)
            if (signInSuccess) {
                onStarted(historyId)
                repository.autoCloudBackupAudio(historyId, {
                    scope.launch(Dispatchers.IO) {
                        repository.markBackupSucceeded(historyId)
                        onFinished(historyId)
                    }
                    // The handle completes right away, before the child coroutine has run
                    // markBackupSucceeded and onFinished.
                    handle.complete()
                }, {
                    scope.launch(Dispatchers.IO) {
                        repository.markBackupFailed(historyId)
                        onFailed(historyId)
                    }
                    // As on success, the handle completes before markBackupFailed and onFailed
                    // have run.
                    handle.complete()
                })
            } else {
                repository.markBackupFailed(historyId)
                repository.setCloudAutoBackup(false)
                onFailed(historyId)
                handle.complete()
            }
        }
    }
}

package cn.fenvaro.tools.soundmeter.backup.repository

import android.app.Activity
import bf.c_2
import cn.fenvaro.tools.soundmeter.models.History
import com.google.gson.Gson
import f3.SoundRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import m2.ProgressEvent
import database.HistoryDatabase
import v2.AudioCloudBackupFailure

class BackupRepository : AudioCloudBackupRepository() {
    class BooleanCallbackAdapter(private val callback: (Boolean) -> Unit) {
        fun forwardResult(success: Boolean) = callback.invoke(success)
    }

    class BackupLauncher(
        private val audioFile: AudioCloudBackupFailure,
        private val repo: BackupRepository,
        private val activityCaller: Activity,
        private val onBegin: (Long) -> Unit,
        private val onStep: (Long) -> Unit,
        private val onEnd: (Long) -> Unit
    ) {
        fun launchBackup(onComplete: SoundRecorder): Job {
            val backupFlow = BackupFlow()
            // Each call builds a fresh IO scope. The returned Job is the parent of the coroutines
            // started by LaunchAndNotify, so cancelling it also drops their completeTask and
            // callback.
            return CoroutineScope(Dispatchers.IO).launch { // 在异步任务中 调用流程启动
                backupFlow.run(
                    audioFile, repo, activityCaller, onBegin, onStep, onComplete, onEnd, this
                )
            }
        }

        internal class BackupFlow {
            suspend fun run(
                audioFile: AudioCloudBackupFailure,
                repo: BackupRepository,
                activityCaller: Activity,
                onBegin: (Long) -> Unit,
                onStep: (Long) -> Unit,
                onComplete: SoundRecorder,
                onEnd: (Long) -> Unit,
                coroutineScope: CoroutineScope
            ) {
                val taskId = audioFile.nextTaskId()
                println("CoroutineQueue-----222: $taskId 任务开始执行")
                // The Long id is narrowed to Int, so an id outside the Int range wraps to a
                // different row.
                val historyModel = HistoryDatabase.getInstance(repo.application).findById(taskId.toInt())
                val history = Gson().fromJson(historyModel?.historyJson, History::class.java)
                // When the stored JSON yields no object, the task is removed and the flow returns
                // without calling any callback or finish().
                if (history == null) {
                    repo.removeTask(taskId)
                    return
                }
                val filePath = history.getPath()
                val id = history.getId()
                println("CoroutineQueue-----222: ---history: $history ---history.path: $filePath ----history.id: $id")
                val requestSignStatus = repo.requestSignIn(activityCaller)
                // When sign-in fails, the task is completed, the backing-up flag is cleared, and
                // the failure is reported through onStep rather than onEnd before finish().
                if (!requestSignStatus) {
                    repo.completeTask(taskId)
                    repo.setBackingUp(false)
                    onStep.invoke(taskId)
                    onComplete.finish()
                } else {
                    onBegin.invoke(taskId)
                    // The two callbacks differ only in their action, onEnd or onStep. Each marks
                    // the task complete before invoking that action.
                    repo.uploadFile(
                        taskId,
                        LaunchAndNotify(coroutineScope, onComplete, repo, taskId, onEnd)::launchAndNotify,
                        LaunchAndNotify(coroutineScope, onComplete, repo, taskId, onStep)::launchAndNotify
                    )
                }
                println("CoroutineQueue----222: $taskId 任务完成")
            }

            inner class LaunchAndNotify(
                private val scope: CoroutineScope,
                private val onComplete: SoundRecorder,
                private val repo: BackupRepository,
                private val taskId: Long,
                private val action: (Long) -> Unit
            ) {
                /**
                 * finish() is called as soon as the coroutine is launched, so it can run before
                 * completeTask and the action.
                 */
                fun launchAndNotify() {
                    scope.launch(Dispatchers.IO) {
                        DelayThenNotify(repo, taskId, action).run()
                    }
                    onComplete.finish()
                }
            }

            inner class DelayThenNotify(
                private val repo: BackupRepository, private val taskId: Long, private val action: (Long) -> Unit
            ) {
                /**
                 * completeTask runs first, so the action always sees the task already completed.
                 */
                suspend fun run() {
                    repo.completeTask(taskId)
                    action.invoke(taskId)
                }
            }
        }
    }

    class ProgressLogger(private val repo: BackupRepository) {
        fun logProgress(description: String, current: Int, total: Int) {
            println("autoCloudBackupAudio: description -> $description")
            // The percentage is only printed while the repository is not busy, but the description
            // is always printed.
            if (!repo.isBusy) {
                // Float division means a zero total prints Infinity or NaN instead of throwing.
                // For example, 3 of 12 prints 25.0.
                println("autoCloudBackupAudio: currentProgress -> ${(current.toFloat() / total * 100)}")
            }
        }
    }

    // 以下各类在出错时用错误信息取消对应的协程作用域
    class RestoreErrorLogger(private val scope: CoroutineScope) {
        /**
         * Cancelling with a message cancels the scope's Job with a CancellationException that
         * carries the text.
         */
        fun logError(msg: String) = scope.cancel(msg)
    }

    class ImportErrorLogger(private val scope: CoroutineScope) {
        fun logError(msg: String) = scope.cancel(msg)
    }

    class ExportErrorLogger(private val scope: CoroutineScope) {
        fun logError(msg: String) = scope.cancel(msg)
    }

    class SyncErrorLogger(private val scope: CoroutineScope) {
        fun logError(msg: String) = scope.cancel(msg)
    }

    class UploadErrorLogger(private val scope: CoroutineScope) {
        fun logError(msg: String) = scope.cancel(msg)
    }

    class DownloadErrorLogger(private val scope: CoroutineScope) {
        fun logError(msg: String) = scope.cancel(msg)
    }

    class DeleteErrorLogger(private val scope: CoroutineScope) {
        fun logError(msg: String) = scope.cancel(msg)
    }

    /**
     * These three objects differ only in the flag passed to ProgressEvent, which is omitted, true
     * or false.
     */
    object PostProgressNoFlag {
        fun postProgress(id: Long) {
            c_2.c().l(
                ProgressEvent(
                    id
                )
            )
        }
    }

    object PostProgressTrue {
        fun postProgress(id: Long) {
            c_2.c().l(
                ProgressEvent(
                    id,
                    true
                )
            )
        }
    }

    object PostProgressFalse {
        fun postProgress(id: Long) {
            c_2.c().l(
                ProgressEvent(
                    id,
                    false
                )
            )
        }
    }

    class CopyErrorLogger(private val scope: CoroutineScope) {
        fun logError(msg: String) = scope.cancel(msg)
    }

    class MoveErrorLogger(private val scope: CoroutineScope) {
        fun logError(msg: String) = scope.cancel(msg)
    }

    class RemoveErrorLogger(private val scope: CoroutineScope) {
        fun logError(msg: String) = scope.cancel(msg)
    }

    class TrashErrorLogger(private val scope: CoroutineScope) {
        fun logError(msg: String) = scope.cancel(msg)
    }

    class RecoverErrorLogger(private val scope: CoroutineScope) {
        fun logError(msg: String) = scope.cancel(msg)
    }
}

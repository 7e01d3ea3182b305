package cn.fenvaro.tools.soundmeter.backup.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import queue.TaskHandle

/**
 * 在给定协程作用域中调用 [BackupRepository.markBackupSucceeded] 并通知完成，随后结束任务句柄的类。
 *
 * @param scope 协程作用域
 * @param handle 任务句柄
 * @param repository 备份仓库对象
 * @param historyId 历史记录ID
 * @param onFinished 完成后的回调函数
 */
internal class ScheduleDelayAction(
    private val scope: CoroutineScope,
    private val handle: TaskHandle,
    private val repository: BackupRepository,
    private val historyId: Long,
    private val onFinished: (Long) -> Unit
) : () -> Unit {

    /**
     * 启动协程处理后续逻辑并通知回调，然后结束任务句柄。
     */
    fun runAndNotify() {
        scope.launch(Dispatchers.IO) {
            repository.markBackupSucceeded(historyId)
            onFinished(historyId)
        }
        // complete() runs right after launch, so the handle is released before markBackupSucceeded
        // and onFinished finish on the IO dispatcher.
        handle.complete()
    }

    override operator fun invoke() {
        runAndNotify()
    }
}

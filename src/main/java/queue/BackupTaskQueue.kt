package queue

import kotlinx.coroutines.Job
import listener.TaskProgressListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs backup tasks one at a time in the order queued. A task already waiting under the same id is
 * not queued twice. The next task starts when the running one completes its handle, or at the
 * latest when its Job ends.
 */
class BackupTaskQueue {
    private val pending = ArrayDeque<BackupTask>()
    private var running: BackupTask? = null
    private var listener: TaskProgressListener? = null

    fun setTaskListener(listener: TaskProgressListener?) {
        this.listener = listener
    }

    @Synchronized
    fun enqueue(task: BackupTask) {
        if (pending.any { it.id == task.id }) return
        pending.addLast(task)
        if (running == null) startNext()
    }

    private fun startNext() {
        val task = pending.removeFirstOrNull() ?: return
        running = task
        listener?.onTaskStarted(task.id)
        val handle = Handle(task)
        val job: Job = try {
            task.block(handle)
        } catch (e: Exception) {
            e.printStackTrace()
            handle.complete()
            return
        }
        job.invokeOnCompletion { handle.complete() }
    }

    @Synchronized
    private fun finished(task: BackupTask) {
        listener?.onTaskFinished(task.id)
        if (running === task) {
            running = null
            startNext()
        }
    }

    private inner class Handle(private val task: BackupTask) : TaskHandle {
        private val done = AtomicBoolean(false)

        override fun complete() {
            if (done.compareAndSet(false, true)) finished(task)
        }
    }
}

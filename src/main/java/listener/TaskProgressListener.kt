package listener

/** Told when a queued backup task starts and when it finishes. */
interface TaskProgressListener {
    fun onTaskStarted(taskId: String)

    fun onTaskFinished(taskId: String)
}

package queue

/** Given to a queued task; the task calls [complete] when it is done so the next one can start. */
interface TaskHandle {
    fun complete()
}

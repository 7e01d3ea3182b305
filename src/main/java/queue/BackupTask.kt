package queue

import kotlinx.coroutines.Job

/** A queued job named [id]; [block] starts it and returns its Job. */
class BackupTask(val id: String, val block: (TaskHandle) -> Job)

/*
 * Task progress listener that ignores both start and finish events.
 */
package cn.fenvaro.tools.soundmeter.backup.repository

import listener.TaskProgressListener

internal class TaskListener : TaskProgressListener {
    override fun onTaskStarted(taskId: String) {}
    override fun onTaskFinished(taskId: String) {}
}

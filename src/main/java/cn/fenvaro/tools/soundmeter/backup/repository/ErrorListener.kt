/*
 * Passes each cloud drive error and its message unchanged to ErrorReporter.report, adding no
 * handling of its own.
 */
package cn.fenvaro.tools.soundmeter.backup.repository

import cn.fenvaro.tools.soundmeter.backup.drive.core.model.DriveError
import app.listener.CloudDriveListener
import reporter.ErrorReporter

internal class ErrorListener : CloudDriveListener {
    override fun onError(driveError: DriveError, message: String) {
        ErrorReporter.report(driveError, message)
    }
}

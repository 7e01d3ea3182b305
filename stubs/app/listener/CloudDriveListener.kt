// Stands in for the cloud drive library's error listener.
package app.listener

import cn.fenvaro.tools.soundmeter.backup.drive.core.model.DriveError

interface CloudDriveListener {
    fun onError(driveError: DriveError, message: String)
}

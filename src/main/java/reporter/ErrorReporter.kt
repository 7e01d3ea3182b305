/*
 * Logs each drive error and its message at error level under tag CloudDrive.
 */
package reporter

import android.util.Log
import cn.fenvaro.tools.soundmeter.backup.drive.core.model.DriveError

/** Logs the cloud drive's errors. */
object ErrorReporter {
    fun report(error: DriveError, message: String) {
        Log.e("CloudDrive", "$error: $message")
    }
}

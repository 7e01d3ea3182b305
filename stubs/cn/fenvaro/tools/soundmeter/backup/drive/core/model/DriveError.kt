// Stands in for the cloud drive library's error kinds.
package cn.fenvaro.tools.soundmeter.backup.drive.core.model

enum class DriveError {
    NOT_FOUND,
    IO_FAILURE
}

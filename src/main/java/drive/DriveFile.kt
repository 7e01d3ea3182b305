package drive

/** A drive listing's element; every one is a [model.BackupEntry]. */
typealias DriveFile = model.BackupEntry

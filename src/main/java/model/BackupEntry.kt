package model

/**
 * One file or folder on the cloud drive, as its listings return it. [parents] are the ids of the
 * folders holding it; a folder is the entry whose [mimeType] is [FOLDER_MIME].
 */
data class BackupEntry(
    val id: String,
    val name: String,
    val mimeType: String,
    val description: String?,
    val size: Long?,
    val modifiedTime: Long?,
    val trashed: Boolean,
    val parents: List<String> = emptyList()
) {
    val isFolder: Boolean get() = mimeType == FOLDER_MIME

    companion object {
        const val FOLDER_MIME = "application/vnd.google-apps.folder"
    }
}

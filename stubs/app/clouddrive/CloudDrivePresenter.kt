// Stands in for the cloud drive library's client interface: the account calls and the file calls
// (list, get, create folder, upload, update, download, delete) that CloudDriveDelegate forwards.
// Each file call returns null on failure, after passing the message to its onError.
package app.clouddrive

import android.app.Activity
import android.content.Context
import app.listener.CloudDriveListener
import app.result.ActivityResult
import com.google.api.client.http.AbstractInputStreamContent
import drive.DriveFile
import java.io.ByteArrayOutputStream

interface CloudDrivePresenter {
    suspend fun signIn(activity: Activity): Boolean

    fun handleActivityResult(context: Context, activityResult: ActivityResult, callback: (Boolean) -> Unit)

    suspend fun logout(context: Context): Boolean

    fun attachListener(listener: CloudDriveListener?)

    /** Items named [name] (anywhere), or the children of [parentId] ("root" when neither is given). */
    suspend fun listFiles(
        context: Context, fields: String? = null, name: String? = null, parentId: String? = null,
        trashed: Boolean = false, onError: ((String) -> Unit)? = null
    ): List<DriveFile>?

    /** The item with [fileId]; null for the drive's root and for an unknown id. */
    suspend fun getFile(context: Context, fileId: String, onError: ((String) -> Unit)? = null): DriveFile?

    suspend fun createFolder(
        context: Context, name: String, mimeType: String, description: String? = null,
        parentId: String?, onError: ((String) -> Unit)? = null
    ): DriveFile?

    suspend fun uploadFile(
        context: Context, name: String, mimeType: String?, content: AbstractInputStreamContent,
        parentId: String?, onError: ((String) -> Unit)? = null
    ): DriveFile?

    suspend fun updateFile(
        context: Context, fileId: String, newName: String? = null, newDescription: String? = null,
        content: AbstractInputStreamContent? = null, onError: ((String) -> Unit)? = null
    ): DriveFile?

    suspend fun downloadFile(context: Context, fileId: String, onError: ((String) -> Unit)? = null): ByteArrayOutputStream?

    /** Deletes the item and everything under it; null on failure. */
    suspend fun deleteFile(context: Context, fileId: String, onError: ((String) -> Unit)? = null): Boolean?
}

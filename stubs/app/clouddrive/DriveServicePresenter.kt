// Stands in for the cloud drive service (which can't be reached here): a folder on the device,
// <filesDir>/cloud_drive, that keeps each item's name, mime type, description, parents and
// trashed flag in index.json and each file's content under blobs/<id>. Items at the top level
// have the parent "root", which is not itself an item. Signing in answers signed in.
package app.clouddrive

import android.app.Activity
import android.content.Context
import account.AccountSession
import app.listener.CloudDriveListener
import app.result.ActivityResult
import cn.fenvaro.tools.soundmeter.backup.drive.core.model.DriveError
import com.google.api.client.http.AbstractInputStreamContent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import drive.DriveFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID

class DriveServicePresenter(context: Context, private val session: AccountSession) : CloudDrivePresenter {
    private val root = File(context.filesDir, "cloud_drive")
    private val indexFile = File(root, "index.json")
    private val blobs = File(root, "blobs")
    private var listener: CloudDriveListener? = null
    private var signedIn = session.isLoggedIn

    private data class Meta(
        val name: String, val mimeType: String, val description: String?,
        val parents: List<String>, val trashed: Boolean, val size: Long?, val modifiedTime: Long
    )

    override suspend fun signIn(activity: Activity): Boolean {
        signedIn = session.isLoggedIn
        return signedIn
    }

    override fun handleActivityResult(context: Context, activityResult: ActivityResult, callback: (Boolean) -> Unit) {
        callback(signedIn)
    }

    /**
     * Only the local flag is cleared and the session is left as it was, so a later signIn reads
     * session.isLoggedIn again and can answer true at once, unlike a drive account that was really
     * signed out, which has to go through the sign-in flow again.
     */
    override suspend fun logout(context: Context): Boolean {
        signedIn = false
        return true
    }

    override fun attachListener(listener: CloudDriveListener?) {
        this.listener = listener
    }

    override suspend fun listFiles(
        context: Context, fields: String?, name: String?, parentId: String?,
        trashed: Boolean, onError: ((String) -> Unit)?
    ): List<DriveFile>? = access(onError) { index ->
        val parent = if (name == null && parentId == null) ROOT else parentId
        // No call in this stub stores an item with trashed set, so a listing with trashed true is
        // always empty, while the Drive service also lists items the user has moved to the trash.
        index.filter { (_, m) ->
            m.trashed == trashed && (name == null || m.name == name) && (parent == null || parent in m.parents)
        }.map { (id, m) -> entry(id, m) }
    }

    override suspend fun getFile(context: Context, fileId: String, onError: ((String) -> Unit)?): DriveFile? =
        access(onError) { index -> index[fileId]?.let { entry(fileId, it) } }

    override suspend fun createFolder(
        context: Context, name: String, mimeType: String, description: String?,
        parentId: String?, onError: ((String) -> Unit)?
    ): DriveFile? = write(onError) { index ->
        val id = UUID.randomUUID().toString()
        index[id] = Meta(name, mimeType, description, listOf(parentId ?: ROOT), false, null, System.currentTimeMillis())
        entry(id, index[id]!!)
    }

    override suspend fun uploadFile(
        context: Context, name: String, mimeType: String?, content: AbstractInputStreamContent,
        parentId: String?, onError: ((String) -> Unit)?
    ): DriveFile? = write(onError) { index ->
        val id = UUID.randomUUID().toString()
        val size = store(id, content)
        index[id] = Meta(name, mimeType ?: content.type ?: "application/octet-stream", null,
            listOf(parentId ?: ROOT), false, size, System.currentTimeMillis())
        entry(id, index[id]!!)
    }

    override suspend fun updateFile(
        context: Context, fileId: String, newName: String?, newDescription: String?,
        content: AbstractInputStreamContent?, onError: ((String) -> Unit)?
    ): DriveFile? = write(onError) { index ->
        val old = index[fileId] ?: throw DriveException(DriveError.NOT_FOUND, "No item $fileId")
        val size = if (content != null) store(fileId, content) else old.size
        val meta = old.copy(
            name = newName ?: old.name, description = newDescription ?: old.description,
            size = size, modifiedTime = System.currentTimeMillis()
        )
        index[fileId] = meta
        entry(fileId, meta)
    }

    override suspend fun downloadFile(context: Context, fileId: String, onError: ((String) -> Unit)?): ByteArrayOutputStream? =
        access(onError) { index ->
            if (index[fileId] == null) throw DriveException(DriveError.NOT_FOUND, "No item $fileId")
            ByteArrayOutputStream().also { out -> File(blobs, fileId).inputStream().use { it.copyTo(out) } }
        }

    override suspend fun deleteFile(context: Context, fileId: String, onError: ((String) -> Unit)?): Boolean? =
        write(onError) { index ->
            if (index[fileId] == null) throw DriveException(DriveError.NOT_FOUND, "No item $fileId")
            val gone = mutableListOf(fileId)
            var i = 0
            while (i < gone.size) {
                val id = gone[i++]
                index.filter { (_, m) -> id in m.parents }.keys.forEach { gone.add(it) }
            }
            gone.forEach { index.remove(it); File(blobs, it).delete() }
            true
        }

    private class DriveException(val error: DriveError, message: String) : IOException(message)

    private fun entry(id: String, m: Meta) =
        DriveFile(id, m.name, m.mimeType, m.description, m.size, m.modifiedTime, m.trashed, m.parents)

    private fun store(id: String, content: AbstractInputStreamContent): Long {
        blobs.mkdirs()
        val file = File(blobs, id)
        content.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file.length()
    }

    private fun readIndex(): LinkedHashMap<String, Meta> {
        if (!indexFile.isFile) return LinkedHashMap()
        val type = object : TypeToken<LinkedHashMap<String, Meta>>() {}.type
        return Gson().fromJson(indexFile.readText(), type) ?: LinkedHashMap()
    }

    private fun <T> access(onError: ((String) -> Unit)?, block: (LinkedHashMap<String, Meta>) -> T?): T? =
        synchronized(LOCK) {
            if (!signedIn) return fail(onError, DriveError.IO_FAILURE, "Not signed in")
            try {
                block(readIndex())
            } catch (e: DriveException) {
                fail(onError, e.error, e.message ?: "")
            } catch (e: IOException) {
                fail(onError, DriveError.IO_FAILURE, e.toString())
            }
        }

    private fun <T> write(onError: ((String) -> Unit)?, block: (LinkedHashMap<String, Meta>) -> T?): T? =
        access(onError) { index ->
            block(index).also {
                root.mkdirs()
                indexFile.writeText(Gson().toJson(index))
            }
        }

    private fun <T> fail(onError: ((String) -> Unit)?, error: DriveError, message: String): T? {
        listener?.onError(error, message)
        onError?.invoke(message)
        return null
    }

    companion object {
        const val ROOT = "root"
        private val LOCK = Any()
    }
}

/*
 * Passes every CloudDrivePresenter call straight to one presenter chosen at construction through
 * Builder, adding no logic, caching or error handling of its own. Results, nulls and onError
 * callbacks are whatever that presenter produces.
 */
package app.clouddrive

import android.app.Activity
import android.content.Context
import app.listener.CloudDriveListener
import app.result.ActivityResult
import com.google.api.client.http.AbstractInputStreamContent
import drive.DriveFile
import java.io.ByteArrayOutputStream

class CloudDriveDelegate(builder: Builder) : CloudDrivePresenter {

    class Builder {
        /**
         * Must be set through withCloudDrivePresenter before build; otherwise constructing the
         * delegate reads an uninitialized lateinit property and throws
         * UninitializedPropertyAccessException.
         */
        lateinit var cloudDrivePresenter: CloudDrivePresenter

        fun withCloudDrivePresenter(cloudDrivePresenter: CloudDrivePresenter): Builder {
            this.cloudDrivePresenter = cloudDrivePresenter
            return this
        }

        fun build(): CloudDriveDelegate {
            return CloudDriveDelegate(this)
        }
    }

    /**
     * Read once from the builder and never reassigned in this class, so all calls reach the same
     * presenter.
     */
    private var presenter: CloudDrivePresenter = builder.cloudDrivePresenter

    /**
     * Suspends for as long as the presenter's sign-in does and returns its result unchanged.
     */
    override suspend fun signIn(activity: Activity): Boolean {
        return presenter.signIn(activity)
    }

    /**
     * The callback is handed over as is, so when and on which thread it runs depends on the
     * presenter.
     */
    override fun handleActivityResult(context: Context, activityResult: ActivityResult, callback: (Boolean) -> Unit) {
        presenter.handleActivityResult(context, activityResult, callback)
    }

    override suspend fun logout(context: Context): Boolean {
        return presenter.logout(context)
    }

    /**
     * A null listener is forwarded too.
     */
    override fun attachListener(listener: CloudDriveListener?) {
        presenter.attachListener(listener)
    }

    /**
     * With neither a name nor a parent, the presenter lists the top level.
     */
    override suspend fun listFiles(context: Context, fields: String?, name: String?, parentId: String?, trashed: Boolean, onError: ((String) -> Unit)?): List<DriveFile>? {
        // The fields, trashed and onError arguments are forwarded unchanged alongside the name and
        // parent filters.
        return presenter.listFiles(context, fields, name, parentId, trashed, onError)
    }

    override suspend fun getFile(context: Context, fileId: String, onError: ((String) -> Unit)?): DriveFile? {
        return presenter.getFile(context, fileId, onError)
    }

    override suspend fun createFolder(context: Context, name: String, mimeType: String, description: String?, parentId: String?, onError: ((String) -> Unit)?): DriveFile? {
        return presenter.createFolder(context, name, mimeType, description, parentId, onError)
    }

    override suspend fun uploadFile(context: Context, name: String, mimeType: String?, content: AbstractInputStreamContent, parentId: String?, onError: ((String) -> Unit)?): DriveFile? {
        return presenter.uploadFile(context, name, mimeType, content, parentId, onError)
    }

    override suspend fun updateFile(context: Context, fileId: String, newName: String?, newDescription: String?, content: AbstractInputStreamContent?, onError: ((String) -> Unit)?): DriveFile? {
        return presenter.updateFile(context, fileId, newName, newDescription, content, onError)
    }

    /**
     * The download comes back as the presenter's in-memory ByteArrayOutputStream, or as null,
     * exactly as the presenter returns it.
     */
    override suspend fun downloadFile(context: Context, fileId: String, onError: ((String) -> Unit)?): ByteArrayOutputStream? {
        return presenter.downloadFile(context, fileId, onError)
    }

    override suspend fun deleteFile(context: Context, fileId: String, onError: ((String) -> Unit)?): Boolean? {
        return presenter.deleteFile(context, fileId, onError)
    }
}

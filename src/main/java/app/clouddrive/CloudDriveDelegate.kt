package app.clouddrive

import android.app.Activity
import android.content.Context
import app.listener.CloudDriveListener
import app.result.ActivityResult
import java.io.File

/**
 * Forwards every call unchanged to the presenter supplied through the Builder. Results and
 * callbacks pass straight through, so behaviour lives entirely in that presenter.
 */
class CloudDriveDelegate(builder: Builder) : CloudDrivePresenter {

    class Builder {
        /**
         * lateinit: build() must follow withCloudDrivePresenter(). Otherwise constructing the
         * delegate throws UninitializedPropertyAccessException when it reads this field.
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
     * Captured once at construction; later changes to the builder do not reach this delegate.
     */
    private var presenter: CloudDrivePresenter = builder.cloudDrivePresenter

    override suspend fun signIn(context: Activity): Any? {
        return presenter.signIn(context)
    }

    override fun handleActivityResult(context: Context, activityResult: ActivityResult, callback: (Any) -> Unit) {
        presenter.handleActivityResult(context, activityResult, callback)
    }

    override fun attachListener(listener: CloudDriveListener?) {
        presenter.attachListener(listener)
    }

    /**
     * A null folderId is passed on as-is; how it is read is up to the presenter.
     */
    override suspend fun fetchList(context: Context, folderId: String?, callback: (Any) -> Unit): Any? {
        return presenter.fetchList(context, folderId, callback)
    }

    override suspend fun uploadFolder(context: Context, driveFolder: String?, uploadFile: String?, name: String, driveFile: Any?, folderMimeType: String, callback: (Any) -> Unit): Any? {
        return presenter.uploadFolder(context, driveFolder, uploadFile, name, driveFile, folderMimeType, callback)
    }

    override suspend fun logout(context: Context): Any? {
        return presenter.logout(context)
    }

    override suspend fun renameItem(context: Context, driveFile: String, oldName: String, newName: String, folderId: String, isFolder: Boolean?, callback: (Any) -> Unit): Any? {
        return presenter.renameItem(context, driveFile, oldName, newName, folderId, isFolder, callback)
    }

    override suspend fun moveItem(context: Context, itemId: String, oldFolder: String, newFolder: String, driveFile: Any, name: String, isFolder: Boolean, callback: (Any) -> Unit): Any? {
        return presenter.moveItem(context, itemId, oldFolder, newFolder, driveFile, name, isFolder, callback)
    }

    override suspend fun deleteItem(context: Context, driveFile: String, folderId: String, callback: (Any) -> Unit): Any? {
        return presenter.deleteItem(context, driveFile, folderId, callback)
    }

    override suspend fun downloadFile(context: Context, driveFile: String, outputFile: File, callback: (Any) -> Unit): Any? {
        return presenter.downloadFile(context, driveFile, outputFile, callback)
    }
}

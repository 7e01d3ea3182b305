package cn.fenvaro.tools.soundmeter.backup.repository

import android.app.Application
import android.content.SharedPreferences
import cloudauth.AccountSession
import app.clouddrive.CloudDriveDelegate
import cloudentry.BackupEntry
import cloudfile.DriveFile
import cn.fenvaro.tools.soundmeter.R
import cn.fenvaro.tools.soundmeter.models.History
import cn.fenvaro.tools.soundmeter.models.HistoryModel
import com.google.api.client.http.FileContent
import eventbus.EventBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import java.io.File

class BackupRepository(private val application: Application) {

    enum class CloudRestoreState {
        NONE,
        DOWNLOAD,
        RESTORE_FILE
    }

    companion object {
        @Volatile
        private var sInstance: BackupRepository? = null
        private var sExceptionHandler: ((Application) -> BackupRepository)? = ::BackupRepository

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists. The
         * application passed on later calls is ignored.
         */
        fun getInstance(application: Application): BackupRepository {
            if (sInstance != null) {
                return sInstance!!
            }
            return synchronized(this) {
                if (sInstance != null) {
                    sInstance!!
                } else {
                    // 只创建一次实例，之后释放创建函数
                    val repository = sExceptionHandler!!(application)
                    sInstance = repository
                    // The factory is dropped after the first build, so the `!!` call above is only
                    // reached while sInstance is still null.
                    sExceptionHandler = null
                    repository
                }
            }
        }
    }

    private var fileList: List<DriveFile>? = null

    private val pendingItems: MutableList<Any> = ArrayList()

    private val eventBus: EventBus = EventBus()

    private var backupFolder: BackupEntry? = null

    private var isDownloading: Boolean = false

    private val callback: SharedPreferences by lazy {
        application.getSharedPreferences("sp_sound_backups_data", 0)
    }

    private var accountSession: AccountSession?
    private var driveClient: CloudDriveDelegate?
    private var isSyncing: Boolean = false

    init {
        val sessionBuilder = AccountSession.Builder()
        // The drive.file scope limits access to files this app created or opened.
        sessionBuilder.setScope("https://www.googleapis.com/auth/drive.file")
        sessionBuilder.setAppName("SoundMeter")
        accountSession = sessionBuilder.build()
        driveClient = CloudDriveDelegate.Builder().setAccountSession(accountSession!!).build()
        driveClient?.attachListener(ErrorListener())
        eventBus.setTaskListener(TaskListener())
    }

    private var restoreState: CloudRestoreState = CloudRestoreState.NONE

    private suspend fun syncFiles(
        parent: DriveFile,
        targetFolder: DriveFile,
        count: Int,
        progress: ((String, Int, Int) -> Unit)?,
        result: (() -> Unit)?
    ) = withContext(Dispatchers.IO) {
    }

    private suspend fun uploadHistoryFile(
        parent: History,
        directFile: DriveFile,
        option: Int,
        count: Int,
        progress: ((String, Int, Int) -> Unit)?
    ): Unit = withContext(Dispatchers.IO) {

        // Lists files as well as folders under directFile; null means the listing failed.
        val list = driveClient?.renameItem(
            application, sharedFolderId = directFile.id, onlyFolders = false, errorHandler = ErrorLambdaC(this)
        )
        if (list == null) {
            // Cancels this scope with the message; the return skips every later step.
            cancel("获取设备ID目录内的音频文件夹内容失败")
            return@withContext
        }

        val filePath = parent.path!!
        // Keeps the part after the last "/", e.g. "/a/b/rec.mp3" gives "rec.mp3". With no "/",
        // lastIndexOf is -1 and the whole path is kept.
        val fileName = filePath.substring(filePath.lastIndexOf("/") + 1)

        val exitFiles = list.filter { it is BackupEntry && !it.isFolder && it.name == fileName }
        // A file with the same name already exists, so it is reported and nothing is uploaded.
        if (exitFiles.isNotEmpty()) {
            // option and count are passed to progress unchanged on every report.
            progress?.invoke(
                String.format(application.getString(R.string.file_version_consistency_des), fileName),
                option,
                count
            )
            return@withContext
        }

        /**
         * 目录内已有其他版本的音频文件：更新第一个音频文件
         * 没有音频文件：直接创建上传
         **/
        val existFileList =
            list.filter { it is BackupEntry && !it.isFolder && (it.name.endsWith(".amr") || it.name.endsWith(".mp3") || it.name.endsWith(".3gpp")) }
        if (existFileList.isNotEmpty()) {
            progress?.invoke(
                String.format(application.getString(R.string.file_version_not_consistency_des), fileName),
                option,
                count
            )

            // Only the first matching audio file is reused; any others stay as they are.
            val id = existFileList[0].id

            val afterList = driveClient?.moveItem(
                application,
                itemId = id,
                newItemName = fileName,
                errorHandler = ErrorLambdaB(this)
            )
            if (afterList == null) {
                cancel("更新 $fileName 文件内容失败")
                return@withContext
            }
            progress?.invoke(
                String.format(application.getString(R.string.file_updated_success_des), fileName),
                option,
                count
            )
            return@withContext
        }

        val file = File(parent.path)

        // No MIME type is given for the upload.
        val mediaContent = FileContent(null, file)
        progress?.invoke(
            String.format(application.getString(R.string.upload_file_des), file.name),
            option,
            count
        )
        val prepareList = driveClient?.uploadFolder(
            application,
            fileName = file.name,
            cloudFolderId = directFile.id,
            errorHandler = ErrorLambdaA(this),
            content = mediaContent
        )
        if (prepareList == null) {
            cancel("创建 ${file.name} 文件失败")
            return@withContext
        }

        progress?.invoke(
            String.format(application.getString(R.string.upload_file_success_des), file.name),
            option,
            count
        )

    }

    private suspend fun syncHistoryModel(
        dir: DriveFile,
        model: HistoryModel,
        parent: History,
        remoteFile: String,
        option: Int,
        count: Int,
        progress: ((String, Int, Int) -> Unit)?
    ) = withContext(Dispatchers.IO) {
    }

}

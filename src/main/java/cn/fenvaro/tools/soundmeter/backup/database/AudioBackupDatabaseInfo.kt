/*
 * Room database in the file audio_cloud_backup.db that holds the success and failure tables,
 * reached through a per-application singleton whose two DAO getters Room implements.
 */
package cn.fenvaro.tools.soundmeter.backup.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.backup.dao.AudioCloudBackupFailureDao
import app.backup.dao.AudioCloudBackupSuccessDao
import entity.AudioCloudBackupFailure
import entity.AudioCloudBackupSuccess

/** The store of per-recording cloud backup results; Room finds AudioBackupDatabaseInfo_Impl by name. */
@Database(entities = [AudioCloudBackupSuccess::class, AudioCloudBackupFailure::class], version = 1, exportSchema = false)
abstract class AudioBackupDatabaseInfo : RoomDatabase() {
    abstract fun getSuccessDao(): AudioCloudBackupSuccessDao

    abstract fun getFailureDao(): AudioCloudBackupFailureDao

    companion object {
        /**
         * Built lazily and cached; owner records which application context built it.
         */
        private var instance: AudioBackupDatabaseInfo? = null
        private var owner: Context? = null

        /** One database per application; the application context is kept. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): AudioBackupDatabaseInfo {
            // Using the application context keeps the cached instance from holding on to an
            // activity.
            val app = context.applicationContext
            // A build happens on first use or when a different application context arrives;
            // @Synchronized keeps concurrent first callers from building two.
            if (instance == null || owner !== app) {
                instance = Room.databaseBuilder(app, AudioBackupDatabaseInfo::class.java, "audio_cloud_backup.db").build()
                owner = app
            }
            return instance!!
        }
    }
}

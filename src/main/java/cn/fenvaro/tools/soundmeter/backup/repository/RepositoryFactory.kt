/*
 * Builds a BackupRepository from an Application and can also be passed around as a plain function
 * value.
 */
package cn.fenvaro.tools.soundmeter.backup.repository

import android.app.Application

/**
 * 创建 [BackupRepository] 的工厂对象。
 */
internal object RepositoryFactory : (Application) -> BackupRepository {
    override fun invoke(application: Application): BackupRepository {
        return createRepository(application)
    }

    fun createRepository(application: Application): BackupRepository {
        // Each call constructs a new repository, and no instance is cached.
        return BackupRepository(application)
    }
}

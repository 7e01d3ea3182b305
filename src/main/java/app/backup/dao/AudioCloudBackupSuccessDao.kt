/*
 * Room DAO over audio_cloud_backup_success: it adds rows, drops one recording's row, or empties
 * the table, and it offers no read.
 */
package app.backup.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entity.AudioCloudBackupSuccess

/** Successful cloud backups, one row per recording (see AudioCloudBackupSuccessDaoImpl). */
@Dao
interface AudioCloudBackupSuccessDao {
    @Query("delete from audio_cloud_backup_success where audio_id = (:audioId)")
    suspend fun deleteByAudioId(audioId: Long)

    /**
     * REPLACE lets a repeated backup of a recording overwrite the row that clashes on the key
     * instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSuccesses(vararg successes: AudioCloudBackupSuccess)

    /**
     * Unlike deleteByAudioId this has no filter, so every stored success is dropped.
     */
    @Query("delete from audio_cloud_backup_success")
    suspend fun clearSuccesses()
}

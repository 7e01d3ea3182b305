/*
 * Room DAO over the audio_cloud_backup_failure table: it reads every failed-backup row, drops the
 * rows of one recording, or adds rows.
 */
package app.backup.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entity.AudioCloudBackupFailure

/** Failed cloud backups, one row per recording (see AudioCloudBackupFailureDaoImpl). */
@Dao
interface AudioCloudBackupFailureDao {
    @Query("select * from audio_cloud_backup_failure")
    suspend fun getAllFailures(): List<AudioCloudBackupFailure>

    /**
     * Deleting an id that has no row changes nothing.
     */
    @Query("delete from audio_cloud_backup_failure where audio_id = (:audioId)")
    suspend fun deleteByAudioId(audioId: Long)

    /**
     * A row that clashes on the table's key replaces the stored one instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFailures(vararg failures: AudioCloudBackupFailure)
}

package entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Row of table audio_cloud_backup_failure: the latest cloud backup failure of one recording. */
@Entity(tableName = "audio_cloud_backup_failure", indices = [Index(value = ["audio_id"], unique = true)])
data class AudioCloudBackupFailure(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "audio_id") val audioId: Long,
    @ColumnInfo(name = "failure_date") val failureDate: Long
)

package entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Row of table audio_cloud_backup_success: the latest cloud backup success of one recording. */
@Entity(tableName = "audio_cloud_backup_success", indices = [Index(value = ["audio_id"], unique = true)])
data class AudioCloudBackupSuccess(
    @PrimaryKey val id: Long,
    @ColumnInfo(name = "audio_id") val audioId: Long,
    @ColumnInfo(name = "success_date") val successDate: Long
)

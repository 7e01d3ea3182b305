/*
 * Implements Room-style data access for the audio_cloud_backup_success table, whose rows hold an
 * id, an audio id and a success date. Inserts, deletion by audio id and clearing the whole table
 * each run as a Callable through CoroutinesRoom.execute. Each Callable opens its own transaction
 * on the shared RoomDatabase and commits only after the statement succeeds. Statements are created
 * once and shared through acquire and release.
 */
package app.backup.dao;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import entity.AudioCloudBackupSuccess;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class AudioCloudBackupSuccessDaoImpl implements AudioCloudBackupSuccessDao {
    private final RoomDatabase database;
    private final SharedSQLiteStatement clearStatement;
    private final SharedSQLiteStatement deleteByAudioIdStatement;
    private final EntityInsertionAdapter insertionAdapter;

    public AudioCloudBackupSuccessDaoImpl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter(roomDatabase) {
            @Override
            protected void bind(SupportSQLiteStatement statement, Object entity) {
                bindEntity(statement, (AudioCloudBackupSuccess) entity);
            }

            @Override
            protected String createQuery() {
                // On a uniqueness conflict the existing row is replaced rather than the insert
                // failing, so re-recording a success overwrites instead of erroring.
                return "INSERT OR REPLACE INTO `audio_cloud_backup_success` (`id`,`audio_id`,`success_date`) VALUES (?,?,?)";
            }

            protected void bindEntity(SupportSQLiteStatement statement, AudioCloudBackupSuccess success) {
                // Indexes 1 to 3 line up with the id, audio_id and success_date columns in the
                // INSERT text.
                statement.bindLong(1, success.getId());
                statement.bindLong(2, success.getAudioId());
                statement.bindLong(3, success.getSuccessDate());
            }
        };
        this.clearStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "delete from audio_cloud_backup_success";
            }
        };
        this.deleteByAudioIdStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "delete from audio_cloud_backup_success where audio_id = (?)";
            }
        };
    }

    public static List emptyList() {
        return Collections.emptyList();
    }

    @Override
    public Object deleteByAudioId(final long audioId, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The pooled statement is bound here and released in the outer finally, so the
                // next caller can reuse it even after an exception.
                SupportSQLiteStatement statement = deleteByAudioIdStatement.acquire();
                statement.bindLong(1, audioId);
                try {
                    database.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        // Marking success before endTransaction is what commits the delete; an
                        // exception before this point rolls it back.
                        database.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    deleteByAudioIdStatement.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object insertSuccesses(final AudioCloudBackupSuccess[] successes, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                database.beginTransaction();
                try {
                    // The whole array is written in one transaction, so a batch either lands fully
                    // or not at all.
                    insertionAdapter.insert(successes);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object clearSuccesses(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The clear statement has no placeholders, so nothing is bound before it deletes
                // every row in the table.
                SupportSQLiteStatement statement = clearStatement.acquire();
                try {
                    database.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
                        database.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        database.endTransaction();
                    }
                } finally {
                    clearStatement.release(statement);
                }
            }
        }, continuation);
    }
}

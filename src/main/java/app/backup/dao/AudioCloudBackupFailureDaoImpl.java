/*
 * Implements Room-style data access for the audio_cloud_backup_failure table, whose rows hold an
 * id, an audio id and a failure date. Each public operation wraps its work in a Callable handed to
 * CoroutinesRoom.execute, which runs it for a suspending caller and resumes the given continuation
 * with the result. Writes run inside a transaction on the shared RoomDatabase. Reads map each
 * cursor row to an AudioCloudBackupFailure. The SQL statements are built once in the constructor
 * and reused through acquire and release.
 */
package app.backup.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import entity.AudioCloudBackupFailure;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class AudioCloudBackupFailureDaoImpl implements AudioCloudBackupFailureDao {
    private final RoomDatabase database;
    private final SharedSQLiteStatement clearStatement;
    private final SharedSQLiteStatement deleteByAudioIdStatement;
    private final EntityInsertionAdapter insertionAdapter;

    public AudioCloudBackupFailureDaoImpl(RoomDatabase roomDatabase) {
        this.database = roomDatabase;
        this.insertionAdapter = new EntityInsertionAdapter(roomDatabase) {
            @Override
            protected void bind(SupportSQLiteStatement statement, Object entity) {
                bindEntity(statement, (AudioCloudBackupFailure) entity);
            }

            @Override
            protected String createQuery() {
                // OR REPLACE makes a uniqueness conflict replace the existing row instead of
                // failing the insert; the three placeholders are filled in column order by
                // bindEntity.
                return "INSERT OR REPLACE INTO `audio_cloud_backup_failure` (`id`,`audio_id`,`failure_date`) VALUES (?,?,?)";
            }

            // Bind indexes are 1-based and must follow the column order in the INSERT text, so
            // adding a column means changing both places together.
            protected void bindEntity(SupportSQLiteStatement statement, AudioCloudBackupFailure failure) {
                statement.bindLong(1, failure.getId());
                statement.bindLong(2, failure.getAudioId());
                statement.bindLong(3, failure.getFailureDate());
            }
        };
        this.clearStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                return "delete from audio_cloud_backup_failure";
            }
        };
        this.deleteByAudioIdStatement = new SharedSQLiteStatement(roomDatabase) {
            @Override
            public String createQuery() {
                // The single placeholder takes the audio id, so every failure row for that audio
                // is removed, whether there are zero rows or many.
                return "delete from audio_cloud_backup_failure where audio_id = (?)";
            }
        };
    }

    public static List emptyList() {
        return Collections.emptyList();
    }

    @Override
    public Object deleteByAudioId(final long audioId, Continuation<? super Unit> continuation) {
        // The true argument marks the block as transactional for CoroutinesRoom; the suspending
        // caller resumes with Unit once the delete finishes.
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // The statement comes from a shared pool and is reused, so it must be released in
                // the outer finally even if binding or execution throws.
                SupportSQLiteStatement statement = deleteByAudioIdStatement.acquire();
                statement.bindLong(1, audioId);
                try {
                    // If executeUpdateDelete throws, setTransactionSuccessful is skipped and
                    // endTransaction rolls the delete back.
                    database.beginTransaction();
                    try {
                        statement.executeUpdateDelete();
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
    public Object getAllFailures(Continuation<? super List<AudioCloudBackupFailure>> continuation) {
        // The query has zero bind arguments; it is pooled and is released in the finally below
        // after the cursor closes.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("select * from audio_cloud_backup_failure", 0);
        CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
        final RoomDatabase roomDatabase = this.database;
        // This read is not transactional, and the cancellation signal handed to execute is tied to
        // cancellation of the calling coroutine.
        return CoroutinesRoom.execute(roomDatabase, false, cancellationSignal, new Callable<List<AudioCloudBackupFailure>>() {
            @Override
            public List<AudioCloudBackupFailure> call() {
                Cursor cursor = DBUtil.query(roomDatabase, query, false, (CancellationSignal) null);
                try {
                    // getColumnIndexOrThrow raises an exception when a column is missing, so a
                    // schema mismatch fails loudly instead of yielding wrong values.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int audioIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "audio_id");
                    int failureDateIndex = CursorUtil.getColumnIndexOrThrow(cursor, "failure_date");
                    // The list is sized to the row count up front; an empty table gives an empty
                    // list, never null.
                    List<AudioCloudBackupFailure> failures = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        failures.add(new AudioCloudBackupFailure(cursor.getLong(idIndex), cursor.getLong(audioIdIndex), cursor.getLong(failureDateIndex)));
                    }
                    return failures;
                } finally {
                    // Closing the cursor before releasing the query returns both resources even
                    // when row mapping throws.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertFailures(final AudioCloudBackupFailure[] failures, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public Unit call() {
                // All rows go in under one transaction, so a failure on any row rolls back the
                // whole batch; an empty array commits nothing.
                database.beginTransaction();
                try {
                    insertionAdapter.insert(failures);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }
}

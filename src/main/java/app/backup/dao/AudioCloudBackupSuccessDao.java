package app.backup.dao;

import entity.AudioCloudBackupSuccess;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * There are no read methods here; every call completes through its Continuation.
 */
public interface AudioCloudBackupSuccessDao {
    Object deleteByAudioId(long audioId, Continuation<? super Unit> continuation);

    Object insertSuccesses(AudioCloudBackupSuccess[] successes, Continuation<? super Unit> continuation);

    Object clearSuccesses(Continuation<? super Unit> continuation);
}

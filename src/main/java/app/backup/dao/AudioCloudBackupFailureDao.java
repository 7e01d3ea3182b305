package app.backup.dao;

import java.util.List;

import entity.AudioCloudBackupFailure;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Each method takes a Continuation and delivers its result through it.
 */
public interface AudioCloudBackupFailureDao {
    Object getAllFailures(Continuation<? super List<AudioCloudBackupFailure>> continuation);

    Object deleteByAudioId(long audioId, Continuation<? super Unit> continuation);

    Object insertFailures(AudioCloudBackupFailure[] failures, Continuation<? super Unit> continuation);
}

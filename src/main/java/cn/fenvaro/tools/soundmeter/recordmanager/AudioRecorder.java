/*
 * Records microphone audio with MediaRecorder in one or more segments, measures loudness on a
 * background HandlerThread, and on stop joins the segments into one saved file. Each
 * startRecording call opens a new temporary segment and starts a 50 ms message loop that runs
 * sampleAmplitude. sampleAmplitude turns peak amplitude into a smoothed, banded level, reports it
 * to both listeners and appends a calibrated copy to a text log. stopRecording ends one segment,
 * acting as a pause. requestStop ends the session, picks a record name and posts finishRecording
 * to the handler thread, which combines or discards the segments.
 */
package cn.fenvaro.tools.soundmeter.recordmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import cn.fenvaro.tools.soundmeter.R;

import app.settings.SettingsProvider;
import app.storage.RecordFiles;
import app.storage.ValueSmoother;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own MediaRecorder error listener. Most state is touched both by the caller's thread
 * and by the handler thread, so the order of calls below matters.
 */
public class AudioRecorder implements MediaRecorder.OnErrorListener {
    /**
     * Static, so the last saved file's path stays readable through getOutputPath after the
     * instance is gone. It is set only when finishRecording saves.
     */
    private static String outputPath;
    /**
     * Set by requestStop before finishRecording is posted, which reads it to build outputPath.
     */
    private static String recordName;
    /**
     * Wall-clock time of the first start in a session. Subtracting it and pausedDuration from the
     * current time gives the active recording time.
     */
    public static long startTime;

    private final Context context;
    private final RecordStatusListener statusListener;
    private final SharedPreferences preferences;
    /**
     * Temporary files in recording order, one per startRecording call. combineSegments depends on
     * this order, and finishRecording deletes them afterwards.
     */
    private final List<String> segmentPaths = new ArrayList<>();
    private RecordHandler handler;
    private HandlerThread handlerThread;
    private RecordListener listener;
    private MediaRecorder recorder;
    /**
     * Active-time offset in ms of the next sample. Zero marks the first sample of a session, after
     * which it advances by 200 per reported sample.
     */
    private long nextSampleTime = 0;
    /**
     * True until the first successful start of a session; requestStop sets it back to true so the
     * next start resets startTime and pausedDuration.
     */
    public boolean firstStart = true;
    /**
     * Total ms between a stopRecording and the following startRecording, summed over the session.
     */
    public long pausedDuration = 0;
    /**
     * Wall-clock moment the last segment was stopped, or the session start. startRecording adds
     * the gap since then to pausedDuration.
     */
    private long segmentStartTime = 0;
    /**
     * Calibrated levels joined by ';', for example "62;65;". It is kept across sessions until
     * clearAmplitudeLog is called.
     */
    private StringBuilder amplitudeLog = new StringBuilder();
    /**
     * Stored one below the last computed level, so repeated zero readings make the reported value
     * drift down by one per sample.
     */
    private int lastAmplitude = 0;
    /**
     * Counts consecutive zero readings after the first sample. It is reset whenever a nonzero
     * reading arrives.
     */
    private int silentCount = 0;
    /**
     * Chosen once per session from preferences and cleared by finishRecording, so every segment of
     * a session shares one format.
     */
    private String fileExtension;

    public AudioRecorder(Context context, RecordStatusListener statusListener) {
        this.context = context;
        this.statusListener = statusListener;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Appends the sound ("soun" handler) tracks of every segment into one movie and writes it as
     * MP4. Non-sound tracks are dropped. Any exception is printed and returns false.
     */
    private static boolean mergeAudioFiles(File mergedFile, List<String> audioPaths) {
        try {
            List<Movie> movies = new ArrayList<>();
            List<Track> audioTracks = new LinkedList<>();
            Movie mergedMovie = new Movie();

            for (String path : audioPaths) {
                movies.add(MovieCreator.build(path));
            }

            for (Movie movie : movies) {
                for (Track track : movie.getTracks()) {
                    if (track.getHandler().equals("soun")) {
                        audioTracks.add(track);
                    }
                }
            }

            if (!audioTracks.isEmpty()) {
                mergedMovie.addTrack(new AppendTrack(audioTracks.toArray(new Track[0])));
            }

            Container mp4file = new DefaultMp4Builder().build(mergedMovie);
            try (FileOutputStream fos = new FileOutputStream(mergedFile)) {
                mp4file.writeContainer(fos.getChannel());
            }

            movies.clear();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes any existing file so the output starts empty. A failed create is only printed and
     * the File is still returned.
     */
    private File createEmptyFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Deletes each file that exists, then empties the passed list, which here is segmentPaths
     * itself.
     */
    private void deleteFiles(List<String> filePaths) {
        try {
            for (String path : filePaths) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
            filePaths.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getOutputPath() {
        return outputPath;
    }

    public static long getStartTime() {
        return startTime;
    }

    public static String getRecordName() {
        return recordName;
    }

    /**
     * Runs on the handler thread via requestStop's post. The segments are deleted whether or not
     * saving succeeded, so a failed combine leaves no audio behind.
     */
    private void finishRecording(boolean save) {
        if (save) {
            outputPath = RecordFiles.getRecordFilePath(context, recordName, fileExtension);
            combineSegments();
        }

        if (segmentPaths != null && !segmentPaths.isEmpty()) {
            deleteFiles(segmentPaths);
            segmentPaths.clear();
        }
        fileExtension = null;
    }

    /**
     * Reports state 4 at the end, or calls notifyFailure and returns early on any failure. With no
     * segments it returns without reporting anything. OutOfMemoryError is caught because each
     * segment is read into one buffer sized from available().
     */
    private void combineSegments() {
        try {
            if (segmentPaths == null) return;
            if (segmentPaths.isEmpty()) return;
            File outputFile = createEmptyFile(outputPath);
            FileOutputStream outputFileStream = null;
            // One segment is copied byte for byte, whatever its format.
            if (segmentPaths.size() == 1) {
                File segmentFile = new File(segmentPaths.get(0));
                if (!segmentFile.exists()) {
                    notifyFailure();
                    return;
                }
                if (outputFile != null) {
                    try {
                        outputFileStream = new FileOutputStream(outputFile);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        notifyFailure();
                        return;
                    }
                    if (outputFileStream != null) {
                        try {
                            FileInputStream fis = new FileInputStream(segmentFile);
                            int size = fis.available();
                            byte[] buffer = new byte[size];
                            while (fis.read(buffer) > 0) {
                                outputFileStream.write(buffer, 0, size);
                            }
                            fis.close();
                        } catch (IOException e) {
                            notifyFailure();
                            e.printStackTrace();
                            return;
                        }
                        try {
                            outputFileStream.flush();
                            outputFileStream.close();
                        } catch (IOException e) {
                            notifyFailure();
                            e.printStackTrace();
                            return;
                        }
                    }
                }
            } else if (segmentPaths.size() > 1) {
                // With several segments, an "mp3" output goes through the MP4 track merge. For
                // "amr" or "3gpp" the raw files are concatenated. Any other extension leaves the
                // empty output file and still reaches state 4.
                if (RecordFiles.getExtensionOf(outputPath).equals("mp3")) {
                    if (!mergeAudioFiles(outputFile, segmentPaths)) {
                        notifyFailure();
                        return;
                    }
                } else {
                    if (RecordFiles.getExtensionOf(outputPath).equals("amr") || RecordFiles.getExtensionOf(outputPath).equals("3gpp")) {
                        if (outputFile != null) {
                            try {
                                outputFileStream = new FileOutputStream(outputFile);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                notifyFailure();
                                return;
                            }
                            if (outputFileStream != null) {
                                try {
                                    for (int i = 0; i < segmentPaths.size(); i++) {
                                        File segmentFile = new File(segmentPaths.get(i));
                                        FileInputStream fis = new FileInputStream(segmentFile);
                                        int size = fis.available();
                                        byte[] buffer = new byte[size];
                                        // The first segment is kept whole, header included, so the
                                        // joined file has exactly one header.
                                        if (i == 0) {
                                            while (fis.read(buffer) > 0) {
                                                outputFileStream.write(buffer, 0, size);
                                            }
                                        } else {
                                            // later segments skip their 6-byte AMR header; one
                                            // shorter than that has no audio to add
                                            while (size > 6 && fis.read(buffer) > 0) {
                                                outputFileStream.write(buffer, 6, size - 6);
                                            }
                                        }
                                        fis.close();
                                    }
                                } catch (IOException e) {
                                    notifyFailure();
                                    return;
                                }
                                try {
                                    outputFileStream.close();
                                } catch (IOException e) {
                                    notifyFailure();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (OutOfMemoryError exception) {
            notifyFailure();
            exception.printStackTrace();
            return;
        }
        statusListener.onStateChanged(4, 0, 0);
    }

    /**
     * State 5 goes to the status listener even when no RecordListener is set.
     */
    private void notifyFailure() {
        if (listener != null) {
            listener.onFailure();
        }
        statusListener.onStateChanged(5, 0, 0);
    }

    /**
     * state is sent as "is_change_ui"; startRecording sends 1.
     */
    private void sendStateBroadcast(int state) {
        try {
            Intent intent = new Intent("fenvaro.app.tools.soundmeter.noisedetector.broadcast");
            intent.putExtra("is_change_ui", state);
            intent.putExtra("is_pro_version", SettingsProvider.isRestricted());
            context.sendBroadcast(intent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the handler thread for each message 1. It keeps itself going by scheduling the next
     * message 50 ms later, unless it returns early or the stopped flag ends the chain in
     * handleMessage.
     */
    private void sampleAmplitude() {
        if (handler == null) return;
        if (RecordHandler.isStopped(handler)) return;

        long rawElapsed = System.currentTimeMillis() - startTime;
        long activeElapsed = rawElapsed - pausedDuration;
        // 72,000,000 ms is 20 hours of active time. Past that the session is ended through
        // requestStop, saving when the "isMedia" preference is true, and no further poll is
        // scheduled.
        if (activeElapsed >= 72_000_000) {
            requestStop(preferences.getBoolean("isMedia", false), false);
            return;
        }

        long nextAllowed = nextSampleTime;
        // First sample of a session: it is taken at once, reported with time 0, and the next one
        // is scheduled for 200 ms.
        if (nextAllowed == 0) {
            int amplitude = 0;
            try {
                amplitude = recorder.getMaxAmplitude();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Converts the peak to 20·log10, so a peak of 1000 gives 60, then smooths it. Smoothed
            // levels of 70 and above are raised by band: 70–79 +5, 80–86 +10, 87–88 +15, 89 and up
            // +20. For example 82 becomes 92.
            if (amplitude > 0 && amplitude < 1000000) {
                ValueSmoother.updateSmoothed((float) Math.log10(amplitude) * 20.0F);
                amplitude = (int) ValueSmoother.smoothedValue;
                if (amplitude >= 70) {
                    if (amplitude < 80) {
                        amplitude = amplitude + 5;
                    } else if (amplitude < 87) {
                        amplitude = amplitude + 10;
                    } else if (amplitude < 89) {
                        amplitude = amplitude + 15;
                    } else {
                        amplitude = amplitude + 20;
                    }
                }
                lastAmplitude = amplitude - 1;
            }
            // A zero reading reuses the previous level. Before any nonzero reading that is 0, so
            // nothing is reported and nextSampleTime stays 0, meaning the first-sample branch is
            // tried again.
            if (amplitude == 0) {
                amplitude = lastAmplitude;
            }
            if (amplitude > 0) {
                statusListener.onStateChanged(1, nextSampleTime, amplitude);
                // The calibration offset is added only to the logged value; both listeners receive
                // the uncalibrated level.
                float calib = preferences.getFloat("calibrateValue", 0f);
                int calibratedAmp = (int) (amplitude + calib);
                amplitudeLog.append(calibratedAmp).append(";");
                if (listener != null) {
                    listener.onSample(nextSampleTime, amplitude);
                }
                nextSampleTime = 200;
            }
        } else if (activeElapsed - nextAllowed >= 0) {
            int amplitude = 0;
            try {
                amplitude = recorder.getMaxAmplitude();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            if (amplitude > 0 && amplitude < 1000000) {
                ValueSmoother.updateSmoothed((float) Math.log10(amplitude) * 20.0F);
                amplitude = (int) ValueSmoother.smoothedValue;
                if (amplitude >= 70) {
                    if (amplitude < 80) {
                        amplitude = amplitude + 5;
                    } else if (amplitude < 87) {
                        amplitude = amplitude + 10;
                    } else if (amplitude < 89) {
                        amplitude = amplitude + 15;
                    } else {
                        amplitude = amplitude + 20;
                    }
                }
                lastAmplitude = amplitude - 1;
            }
            if (amplitude == 0) {
                amplitude = lastAmplitude;
                lastAmplitude = amplitude - 1;
                silentCount++;
                // Five zero readings in a row end the segment through stopRecording and set
                // "recording_occupied". startRecording clears that flag again.
                if (silentCount == 5) {
                    stopRecording();
                    preferences.edit().putBoolean("recording_occupied", true).apply();
                    silentCount = 0;
                    return;
                }
            } else if (silentCount != 0) {
                silentCount = 0;
            }
            if (amplitude > 0) {
                statusListener.onStateChanged(1, nextSampleTime, amplitude);
                float calib = preferences.getFloat("calibrateValue", 0f);
                int calibratedAmp = (int) (amplitude + calib);
                amplitudeLog.append(calibratedAmp).append(";");
                if (listener != null) {
                    listener.onSample(nextSampleTime, amplitude);
                }
                nextSampleTime += 200;
            }
        }
        if (handler != null) {
            handler.sendEmptyMessageDelayed(1, 50);
        }
    }

    public void clearAmplitudeLog() {
        amplitudeLog.setLength(0);
    }

    /**
     * The looper is quit and pending messages, including a posted finishRecording, are removed, so
     * this should run only after that work has finished.
     */
    public void release() {
        if (handlerThread != null && handlerThread.getLooper() != null) {
            handlerThread.getLooper().quit();
            handlerThread = null;
        }
        if (handler != null) {
            RecordHandler.setStopped(handler, true);
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public String getAmplitudeData() {
        return amplitudeLog.toString();
    }

    /**
     * Ends only the current segment. segmentPaths and fileExtension stay intact, so a later
     * startRecording continues the same session. segmentStartTime is set here so the pause can be
     * measured.
     */
    public void stopRecording() {
        if (recorder != null) {
            RecordHandler.setStopped(handler, true);
            try {
                segmentStartTime = System.currentTimeMillis();
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
            statusListener.onStateChanged(2, 0, 0);
        }
    }

    @Override
    public void onError(MediaRecorder mediaRecorder, int what, int extra) {
        if (listener != null) {
            listener.onRecordError(2);
        }
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while RecorderService.state is 1.
     */
    public void startRecording() {
        if (RecorderService.state == 1) return;
        if (preferences.getBoolean("recording_occupied", false)) {
            preferences.edit().putBoolean("recording_occupied", false).apply();
        }

        // The thread and handler are created once and reused for every segment until release.
        silentCount = 0;

        if (handlerThread == null) {
            handlerThread = new HandlerThread("AudioRecord-Thread");
            handlerThread.start();
        }
        if (handler == null) {
            handler = new RecordHandler(handlerThread.getLooper(), this);
        }

        if (fileExtension == null) {
            fileExtension = RecordFiles.getRecordExtension(preferences);
        }

        String tempFilePath = RecordFiles.getTempFilePath(context, fileExtension);
        // The path is added before prepare, so a failed start still leaves it in the list.
        segmentPaths.add(tempFilePath);

        try {
            if (recorder == null) {
                recorder = new MediaRecorder();
            }
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // fileExtension is compared here with its dot, while combineSegments compares the
            // extension of the output path without one.
            if (fileExtension.equals(".mp3")) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setAudioEncodingBitRate(96000);
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioSamplingRate(44100);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setAudioEncodingBitRate(96000);
            }
            recorder.setOutputFile(tempFilePath);
            recorder.setOnErrorListener(this);
            recorder.prepare();
            recorder.start();

            long currentTimeMillis = System.currentTimeMillis();
            // On the first start segmentStartTime equals now, so the next line adds 0. On a
            // resume, for example one stopped at T+10 s and restarted at T+15 s, it adds 5000.
            if (firstStart) {
                startTime = currentTimeMillis;
                segmentStartTime = currentTimeMillis;
                pausedDuration = 0;
                firstStart = false;
            }
            pausedDuration += (currentTimeMillis - segmentStartTime);
            sendStateBroadcast(1);
            // The stopped flag must be cleared before message 1 is sent, or handleMessage would
            // ignore it and no sampling would run.
            RecordHandler.setStopped(handler, false);
            handler.sendEmptyMessage(1);
        } catch (IllegalStateException e) {
            if (listener != null) {
                listener.onRecordError(2);
            }
            try {
                recorder.stop();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            recorder.release();
            recorder = null;
            e.printStackTrace();
        } catch (IOException | RuntimeException e) {
            if (listener != null) {
                listener.onRecordError(2);
            }
            recorder.reset();
            recorder.release();
            recorder = null;
            e.printStackTrace();
        }
    }

    /**
     * saveFile chooses whether finishRecording combines the segments into a file or only deletes
     * them. isReset chooses the state reported here.
     */
    public void requestStop(boolean saveFile, boolean isReset) {
        if (handler != null) {
            RecordHandler.setStopped(handler, true);
        }

        // Stop recording
        if (recorder != null) {
            try {
                recorder.setOnErrorListener(null);
                recorder.setOnInfoListener(null);
                recorder.setPreviewDisplay(null);
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }

        // A new unique name is taken on every call, saved or not, before finishRecording is
        // posted, because that method reads it.
        recordName = RecordFiles.getUniqueFileName(context.getApplicationContext(), context.getResources().getString(R.string.default_record_name));

        // Schedule finishing the recording on the handler thread
        if (handler != null) {
            // The post is a Runnable, which Handler dispatches without calling handleMessage, so
            // the stopped flag set above does not block it. Combining files therefore runs off the
            // caller's thread.
            handler.post(() -> finishRecording(saveFile));
        }

        // Reset state flags
        firstStart = true;
        nextSampleTime = 0;
        lastAmplitude = 0;
        silentCount = 0;

        // Notify state change
        if (!isReset) {
            if (!saveFile) {
                statusListener.onStateChanged(4, 0, 0);
            }
        } else {
            statusListener.onStateChanged(3, 0, 0);
        }
    }

    public interface RecordListener {
        /**
         * duration is the sample's active-time offset in ms, a multiple of 200.
         */
        void onSample(long duration, int amplitude);

        void onFailure();

        void onRecordError(int error);
    }

    public interface RecordStatusListener {
        void onStateChanged(int state, long sampleTime, int amplitude);
    }

    /**
     * Static so it holds its owner only through an explicit reference. The stopped flag gates only
     * the sampling message.
     */
    private static class RecordHandler extends Handler {
        private final AudioRecorder owner;
        private boolean stopped;

        RecordHandler(Looper looper, AudioRecorder rec) {
            super(looper);
            this.owner = rec;
        }

        static boolean isStopped(RecordHandler handler) {
            return handler.stopped;
        }

        static void setStopped(RecordHandler handler, boolean stopped) {
            handler.stopped = stopped;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 1 is recognized. Once stopped, the sampling chain ends here because no
            // new message is scheduled.
            if (msg.what == 1 && !stopped) {
                owner.sampleAmplitude();
            }
        }
    }
}

/*
 * Decodes the first audio track of a file into a loudness outline with one RMS gain per frame.
 * create checks that the path is a file, picks a track whose MIME type starts with "audio/", and
 * runs decode on it. decode feeds the extractor's samples through a MediaCodec decoder and passes
 * each decoded buffer to addSamples. addSamples mixes each sample group to mono and adds its
 * square to the open frame's running sums. endFrame turns those sums into a gain, appends it to
 * frameGains and clears them; the extractor and codec are released in finally blocks even when
 * decoding throws.
 */
package utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * The loudness outline of an audio file: the file is decoded to 16-bit PCM, mixed to mono, and
 * each frame of {@link #SAMPLES_PER_FRAME} samples keeps its RMS gain (0–32767).
 */
public class SoundFile {
    /**
     * Counted in mono samples after mixing, so at 44100 Hz one frame covers about 23 ms whatever
     * the channel count.
     */
    public static final int SAMPLES_PER_FRAME = 1024;
    /**
     * Each dequeue waits at most 10 ms, so the loop keeps switching between feeding input and
     * draining output instead of blocking on either side.
     */
    private static final long TIMEOUT_US = 10_000;

    /** Told how far decoding got (0–1); answering false stops it with what was decoded so far. */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    private int sampleRate;
    private int channels;
    /**
     * Starts with room for 64 gains and is doubled by endFrame when full; only the first numFrames
     * entries hold gains.
     */
    private int[] frameGains = new int[64];
    private int numFrames;

    /**
     * Sum of squared mono samples in the frame still being filled; it and frameSamples go back to
     * zero in endFrame.
     */
    private double frameSquares;
    private int frameSamples;

    private SoundFile() {
    }

    /**
     * Decodes the file at path. Returns null when it holds no audio track; throws when it is
     * missing or cannot be decoded.
     */
    public static SoundFile create(String path, ProgressListener listener) throws IOException {
        // Checked before the extractor is created, so a missing path fails with
        // FileNotFoundException naming the path.
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(path);
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            // Returns inside the loop, so only the first audio track is decoded even when the file
            // holds several.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    SoundFile soundFile = new SoundFile();
                    soundFile.decode(extractor, format, mime, listener);
                    return soundFile;
                }
            }
            return null;
        } finally {
            extractor.release();
        }
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumFrames() {
        return numFrames;
    }

    /** One RMS gain per frame, oldest first. */
    public int[] getFrameGains() {
        // The copy is trimmed to numFrames, so callers see no spare capacity and cannot change the
        // internal array.
        return Arrays.copyOf(frameGains, numFrames);
    }

    private void decode(MediaExtractor extractor, MediaFormat format, String mime, ProgressListener listener) throws IOException {
        // These values come from the track format and may be replaced when the decoder reports its
        // output format. The channel count is clamped to at least 1 because addSamples divides by
        // it.
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channels = Math.max(1, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // Without a duration every progress report is 0.
        long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
        MediaCodec codec = MediaCodec.createDecoderByType(mime);
        try {
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;
            while (!outputDone) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer input = codec.getInputBuffer(inIndex);
                        int size = extractor.readSampleData(input, 0);
                        // A negative size means the track has no more samples. An empty buffer
                        // flagged END_OF_STREAM tells the decoder to flush; it then emits a buffer
                        // with the same flag, which ends the loop.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            long timeUs = extractor.getSampleTime();
                            // Negative sample times are queued as 0.
                            codec.queueInputBuffer(inIndex, 0, size, Math.max(timeUs, 0), 0);
                            extractor.advance();
                            // For example, a sample at 2,500,000 µs of a 10,000,000 µs track
                            // reports 0.25; the fraction is capped at 1.
                            double fraction = durationUs > 0 ? Math.min(1.0, (double) timeUs / durationUs) : 0;
                            if (listener != null && !listener.reportProgress(fraction)) {
                                // Leaves the decode loop at once; the partly filled frame is still
                                // closed below, so the gains hold only what was decoded so far.
                                break;
                            }
                        }
                    }
                }
                // Output is polled on every pass, even when no input was queued, so decoded
                // buffers keep being drained.
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    if (info.size > 0) {
                        ByteBuffer output = codec.getOutputBuffer(outIndex);
                        // Position and limit frame the valid bytes. slice starts a view at them,
                        // and little-endian order reads the bytes as 16-bit PCM samples.
                        output.position(info.offset);
                        output.limit(info.offset + info.size);
                        addSamples(output.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer());
                    }
                    // Every output buffer goes back to the codec, including empty ones; the codec
                    // only has a fixed set of them.
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true;
                    }
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    if (outFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                        sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    }
                    if (outFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        channels = Math.max(1, outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                    }
                }
            }
            // A trailing partial frame gets its own gain, averaged over its real count; for
            // example, 300 leftover samples are divided by 300, not 1024.
            if (frameSamples > 0) {
                endFrame();
            }
        } finally {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
                // not started
            }
            codec.release();
        }
    }

    /** Mixes each group of channel samples to one mono sample and adds it to the open frame. */
    private void addSamples(ShortBuffer pcm) {
        // A group shorter than the channel count at the end of a buffer is left unread and is not
        // carried into the next buffer.
        while (pcm.remaining() >= channels) {
            int sum = 0;
            for (int c = 0; c < channels; c++) {
                sum += pcm.get();
            }
            // Example: a stereo pair of 1000 and -200 sums to 800 and mixes to 400.0.
            double mono = (double) sum / channels;
            frameSquares += mono * mono;
            frameSamples++;
            // Closes the frame at exactly SAMPLES_PER_FRAME samples, so every frame but the last
            // is full.
            if (frameSamples == SAMPLES_PER_FRAME) {
                endFrame();
            }
        }
    }

    private void endFrame() {
        // Capacity grows 64, 128, 256 and so on.
        if (numFrames == frameGains.length) {
            frameGains = Arrays.copyOf(frameGains, numFrames * 2);
        }
        // The gain is the square root of the mean square. A frame where every sample is -32768 has
        // RMS 32768 and is capped to 32767.
        frameGains[numFrames++] = (int) Math.min(32767, Math.round(Math.sqrt(frameSquares / frameSamples)));
        frameSquares = 0;
        frameSamples = 0;
    }
}

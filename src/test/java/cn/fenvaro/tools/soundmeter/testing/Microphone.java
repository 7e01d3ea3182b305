/*
 * Robolectric shadows that stand in for audio capture and for reading a recording's duration in
 * tests. feed parses a 16-bit PCM WAV into static samples that every recorder shares. Each
 * getMaxAmplitude call consumes the next stretch of those samples, returns its absolute peak and
 * wraps to the start when the input runs out. start notes the wall-clock time, and stop writes a
 * file of one-byte frames sized to the elapsed time, which Retriever counts back into a duration.
 * writeWav builds input files of square-wave stretches with chosen peaks, for feed.
 */
package cn.fenvaro.tools.soundmeter.testing;

import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The host's microphone: every MediaRecorder hears the fed 16-bit PCM WAV. Each getMaxAmplitude()
 * returns the peak of the next 200 ms of samples (the input repeats when it runs out), and stop()
 * writes the recorder's output file: an AMR-NB file with one no-data frame per 20 ms recorded
 * (no AMR encoder here, so the file has the right length and form but no sound).
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    public static final int STRETCH_MS = 200;
    /**
     * Static, so all recorder instances read one input, under the class lock; an empty array makes
     * every reading 0 until feed runs.
     */
    private static short[] samples = new short[0];
    /**
     * Interleaved values consumed per getMaxAmplitude call, across all channels.
     */
    private static int stretch = 1;
    /**
     * Read cursor into samples; it carries over between recorders and calls and is reset only by
     * feed.
     */
    private static int position;
    /**
     * Per instance: the wall-clock time of this recorder's start, which stop measures from.
     */
    private long startedAt;

    /** Feeds every recorder from this WAV (16-bit PCM, any rate and channel count). */
    public static synchronized void feed(File wav) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Both header words are read little-endian; only after they match does the chunk walk
        // begin at offset 12.
        if (in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) throw new IOException("not a WAV file: " + wav);
        int rate = 0, channels = 1;
        // Each chunk is an 8-byte header (id, then a little-endian size) followed by its payload;
        // the loop stops once fewer than 8 bytes remain.
        for (int at = 12; at + 8 <= in.limit(); ) {
            int id = in.getInt(at), size = in.getInt(at + 4);
            if (id == 0x20746d66) { // "fmt "
                // Format tag 1 and 16 bits per sample are required; any other encoding fails here
                // rather than being read as shorts.
                if (in.getShort(at + 8) != 1 || in.getShort(at + 22) != 16) throw new IOException("not 16-bit PCM: " + wav);
                channels = in.getShort(at + 10);
                rate = in.getInt(at + 12);
            } else if (id == 0x61746164 && rate > 0) { // "data"
                // Reached only after a fmt chunk, since rate stays 0 until then, so a data chunk
                // before fmt is skipped. The size is clamped to the bytes really present, so a
                // truncated file yields what it holds, and an odd byte count drops its last byte.
                short[] s = new short[Math.min(size, in.limit() - at - 8) / 2];
                in.position(at + 8);
                // The short view starts at the position set just above and keeps the buffer's
                // little-endian order.
                in.asShortBuffer().get(s);
                samples = s;
                // Example: 8000 Hz mono gives 8000 * 1 * 200 / 1000 = 1600 values per reading;
                // 44100 Hz stereo gives 17640.
                stretch = Math.max(1, rate * channels * STRETCH_MS / 1000);
                position = 0;
                return;
            }
            // Skips the header, the payload and a pad byte when the size is odd, so the next chunk
            // starts on an even offset.
            at += 8 + size + (size & 1);
        }
        throw new IOException("no PCM data in " + wav);
    }

    /** Writes a mono 8 kHz WAV holding one 200 ms stretch of square wave per given peak. */
    public static File writeWav(File wav, int... peaks) throws IOException {
        // n = 8000 * 200 / 1000 = 1600 samples per peak.
        int rate = 8000, n = rate * STRETCH_MS / 1000;
        ByteBuffer data = ByteBuffer.allocate(peaks.length * n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int peak : peaks) {
            // The sign flips every 10 samples, so each stretch's absolute peak is the given value
            // when that value fits in a short.
            for (int i = 0; i < n; i++) data.putShort((short) ((i / 10) % 2 == 0 ? peak : -peak));
        }
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header: the first size word is 36 plus the data length, then a 16-byte fmt
        // chunk with format 1, one channel, the rate and 16 bits, which is what feed checks and
        // reads back.
        head.putInt(0x46464952).putInt(36 + data.capacity()).putInt(0x45564157)
                .putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .putInt(0x61746164).putInt(data.capacity());
        wav.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(wav)) {
            out.write(head.array());
            out.write(data.array());
        }
        return wav;
    }

    @Implementation
    protected int getMaxAmplitude() {
        // Same monitor as the static synchronized feed, so a feed cannot replace samples in the
        // middle of a reading.
        synchronized (Microphone.class) {
            if (samples.length == 0) return 0;
            int peak = 0;
            // Example: after feed(writeWav(f, 1000, 30000)), stretch is 1600, so calls return
            // 1000, 30000, then 1000 again after the wrap.
            for (int i = 0; i < stretch; i++) {
                peak = Math.max(peak, Math.abs(samples[position]));
                position = (position + 1) % samples.length;
            }
            // Math.abs of -32768 is 32768, so the result is clamped to 32767.
            return Math.min(peak, 32767);
        }
    }

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        // A recorder with no output path writes nothing.
        if (getOutputPath() == null) return;
        ByteArrayOutputStream amr = new ByteArrayOutputStream();
        amr.write("#!AMR\n".getBytes(), 0, 6);
        // One byte per started 20 ms: 1000 ms elapsed gives 50 bytes after the 6-byte header.
        for (long t = startedAt; t < System.currentTimeMillis(); t += 20) amr.write(0x7C);
        try (OutputStream out = new FileOutputStream(getOutputPath())) {
            amr.writeTo(out);
        } catch (IOException e) {
            // stop declares no checked exception, so a write failure surfaces unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The host's media reader: the duration of an AMR-NB file, counted from its frames. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        /**
         * Indexed by a 4-bit field of each frame's first byte; the value is the whole frame's
         * length, that byte included.
         */
        private static final int[] FRAME_BYTES = {13, 14, 16, 18, 20, 21, 27, 32, 6, 1, 1, 1, 1, 1, 1, 1};
        /**
         * Kept so extractMetadata can read the file itself.
         */
        private String path;

        @Override
        @Implementation
        protected void setDataSource(String path) {
            this.path = path;
            super.setDataSource(path);
        }

        @Override
        @Implementation
        protected String extractMetadata(int key) {
            String known = super.extractMetadata(key);
            // Only a missing duration is filled in; any other key, or a value the superclass
            // already has, passes through unchanged.
            if (known != null || key != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null) return known;
            try {
                byte[] b = Files.readAllBytes(new File(path).toPath());
                // Without the 6-byte header the file is not counted, and the duration stays null.
                if (b.length < 6 || !new String(b, 0, 6).equals("#!AMR\n")) return null;
                long frames = 0;
                // The mask keeps 4 bits despite the byte's sign extension. For the 0x7C bytes stop
                // writes, (0x7C >> 3) & 15 = 15 and FRAME_BYTES[15] = 1, so 50 bytes count as 50
                // frames, or "1000" ms.
                for (int at = 6; at < b.length; at += FRAME_BYTES[(b[at] >> 3) & 15]) frames++;
                return String.valueOf(frames * 20);
            } catch (IOException e) {
                // An unreadable file gives null, the same as an unknown duration.
                return null;
            }
        }
    }
}

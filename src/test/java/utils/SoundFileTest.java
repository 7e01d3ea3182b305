/*
 * Tests SoundFile.create on a fake recording: a temporary file's path is registered with
 * ShadowMediaExtractor as one PCM track, and ShadowMediaCodec gets a decoder that copies input to
 * output, so samples reach SoundFile unchanged. Gains are the RMS of each 1024-sample frame, and
 * channels are averaged to mono. The progress callback returning false stops decoding early,
 * keeping the frames read so far. A path with no file throws FileNotFoundException.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * A recording's samples become one RMS gain per 1024-sample frame: the extractor hands out the
 * recording's track and a decoder (here one passing PCM through) turns it into 16-bit samples.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SoundFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String recording(short[] samples, int channels) throws Exception {
        // The file stays empty; the track data comes from the extractor shadow, keyed by this
        // path.
        File file = folder.newFile("rec.amr");
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short s : samples) {
            pcm.putShort(s);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/3gpp", 8000, channels);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, pcm.array());
        // Input and output buffers of 4096 bytes; the lambda copies each input buffer to the
        // output unchanged.
        ShadowMediaCodec.addDecoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));
        return file.getAbsolutePath();
    }

    @Test
    public void framesKeepTheRmsGainOfTheirSamples() throws Exception {
        // 2560 samples: two full frames plus a half frame, which still counts as a third frame.
        short[] samples = new short[1024 * 2 + 512];
        for (int i = 0; i < samples.length; i++) {
            // quiet frame, loud frame, then half a frame at mid level
            samples[i] = (short) (i < 1024 ? 0 : i < 2048 ? (i % 2 == 0 ? 20000 : -20000) : 1000);
        }
        List<Double> progress = new ArrayList<>();
        SoundFile soundFile = SoundFile.create(recording(samples, 1), fraction -> progress.add(fraction));
        assertEquals(3, soundFile.getNumFrames());
        // RMS of alternating +20000 and -20000 is 20000. The half frame's RMS over its 512 samples
        // is 1000, so the missing half does not lower it.
        assertArrayEquals(new int[]{0, 20000, 1000}, soundFile.getFrameGains());
        assertEquals(8000, soundFile.getSampleRate());
        assertTrue(!progress.isEmpty());
    }

    @Test
    public void stereoIsMixedToMonoAndAStopKeepsWhatWasDecoded() throws Exception {
        // 8192 interleaved values make 4096 samples per channel, or four 1024-sample frames.
        short[] samples = new short[1024 * 2 * 4];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i % 2 == 0 ? 3000 : 1000);
        }
        String path = recording(samples, 2);
        // Left 3000 and right 1000 average to 2000 in every frame.
        assertArrayEquals(new int[]{2000, 2000, 2000, 2000}, SoundFile.create(path, f -> true).getFrameGains());

        // An array, so the lambda can change the count.
        int[] calls = {0};
        // The first callback returns true (1 < 2) and the second false, which stops decoding
        // before all four frames.
        SoundFile stopped = SoundFile.create(path, f -> ++calls[0] < 2);
        assertTrue(stopped.getNumFrames() < 4);
    }

    @Test(expected = java.io.FileNotFoundException.class)
    public void aMissingRecordingIsAnError() throws Exception {
        SoundFile.create(new File(folder.getRoot(), "gone.amr").getAbsolutePath(), f -> true);
    }
}

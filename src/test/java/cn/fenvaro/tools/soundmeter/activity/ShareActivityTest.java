/*
 * Saves one record with audio through Records and gives Robolectric's media shadows a track and a
 * pass-through decoder for that file. It then opens the share screen on the record's id and waits
 * for the waveform thumbnail before checking the summary card. Triggering the share menu item must
 * start a chooser wrapping an image send. Its stream must come through the app's FileProvider, and
 * exactly one non-empty WebP file must be written under Pictures/SoundMeter.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;


import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.models.History;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The share screen: the summary card with its waveform and marks, shared as an image. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void cardShowsTheRecordAndShareSendsTheImageThroughTheFileProvider() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the FileProvider path cache and the backup repository left by earlier tests,
        // since this test's Application has folders of its own.
        Records.newProcess();
        // 65,000 ms is the duration that shows as 01:05. A non-null samples string makes Records
        // write an audio file and set its path. The marks string holds two entries split by a
        // semicolon, matching the two mark rows asserted below.
        int id = Records.save(context, "Street", 1_700_000_000_000L, 65_000, 40.2f, 55.5f, 80.9f,
                "50;60;70", "10,60,door,,0;25,80,,,2", "by the road");
        // the audio decodes into a waveform: one track, a decoder passing PCM through
        History history = Records.read(context, id);
        // 4096 16-bit little-endian samples. The loop sets only each sample's high byte,
        // alternating +40 and -40 (bytes 1 and 3, for example), giving a square wave for the
        // waveform to draw.
        byte[] pcm = new byte[4096 * 2];
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i + 1] = (byte) (i % 4 == 0 ? 40 : -40);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(history.getPath()),
                MediaFormat.createAudioFormat("audio/3gpp", 8000, 1), pcm);
        // The decoder copies each input buffer straight to its output, so the PCM above comes out
        // unchanged.
        ShadowMediaCodec.addDecoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));

        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class,
                new Intent(context, ShareActivity.class).putExtra("id", id)).setup().get();
        View thumbnail = activity.findViewById(R.id.share_cl_audio_thumbnail);
        // Decoding finishes off the main thread. The loop polls up to 200 times, 10 ms apart,
        // idling the main looper so the posted result can make the thumbnail visible.
        for (int i = 0; i < 200 && thumbnail.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertEquals("Street", text(activity, R.id.share_tv_title));
        assertEquals("40.2", text(activity, R.id.share_tv_min));
        assertEquals("80.9", text(activity, R.id.share_tv_max));
        assertEquals("01:05", text(activity, R.id.share_tv_duration));
        assertEquals("by the road", text(activity, R.id.share_tv_remark));
        RecyclerView marks = activity.findViewById(R.id.share_recycle_view_mark_list);
        assertEquals(2, marks.getAdapter().getItemCount());

        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "mail.app";
        target.activityInfo.name = "mail.app.Send";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), target);
        Toolbar toolbar = activity.findViewById(R.id.share_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.share_menu_data, 0));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(context.getPackageName() + ".fileprovider", uri.getAuthority());
        File[] images = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "SoundMeter")
                .listFiles((dir, name) -> name.endsWith(".webp"));
        assertNotNull(images);
        assertEquals(1, images.length);
        assertTrue(images[0].length() > 0);
    }

    private static String text(ShareActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

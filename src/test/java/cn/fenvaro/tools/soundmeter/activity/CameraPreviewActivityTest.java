/*
 * Starts CameraPreviewActivity in video mode, with a 64-byte file of zeros in the app's
 * "TemporaryFile" folder as the video. It checks that the photo view hides and the VideoView gets
 * the path. It also checks that play starts playback and hides the play button, that save and
 * share each open RemoveAdsActivity, and that cancel finishes the screen. tap idles the looper,
 * then waits real time past the click rate limit before clicking.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import cn.fenvaro.tools.soundmeter.R;

/** The captured video plays; Cancel discards; Save and Share go to the purchase page. */
@RunWith(RobolectricTestRunner.class)

public class CameraPreviewActivityTest {

    private static void tap(View view) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        Thread.sleep(310); // past the shared click rate limit
        view.performClick();
    }

    @Test
    public void videoPlaysCancelDiscardsAndSaveOrShareOpenThePurchasePage() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("TemporaryFile"), "VIDEO_1.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The content is only zeros; the test checks the path handed to the player, not
            // decoding.
            out.write(new byte[64]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraPreviewActivity.class)
                .putExtra("enter_camera_preview_filepath", video.getAbsolutePath())
                .putExtra("enter_camera_preview_is_photo", false);
        CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup().get();

        VideoView player = preview.findViewById(R.id.camera_preview_video_view);
        assertEquals(View.GONE, preview.findViewById(R.id.camera_preview_iv_photo).getVisibility());
        assertEquals(video.getAbsolutePath(), shadowOf(player).getVideoPath());
        View play = preview.findViewById(R.id.camera_preview_iv_video_view_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        tap(play);
        // Playback is reported by Robolectric's VideoView shadow once the play tap starts it.
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, play.getVisibility());

        tap(preview.findViewById(R.id.camera_preview_iv_save));
        assertEquals(RemoveAdsActivity.class.getName(),
                shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        tap(preview.findViewById(R.id.camera_preview_iv_share));
        assertEquals(RemoveAdsActivity.class.getName(),
                shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
        tap(preview.findViewById(R.id.camera_preview_iv_save_cancel));
        assertTrue(preview.isFinishing());
    }
}

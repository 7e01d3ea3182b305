/*
 * Exercises CameraActivity under Robolectric with native graphics, a shadowed microphone fed a WAV
 * file, and a Geocoder shadow whose answer each test can set. setUp grants camera and audio
 * permissions, feeds the microphone, starts the activity and idles the main looper. Tests then
 * drive the screen through tap, which waits out a click rate limit, and read results from views,
 * started intents and private fields found by reflection. RecorderService keeps its state and
 * level in static fields shared across tests, so tearDown resets them.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import cn.fenvaro.tools.soundmeter.dialog.CameraPermissionDialog;
import com.fenvaro.lib.cameracompat.AspectRatio;
import com.fenvaro.lib.cameracompat.CameraCapabilities;
import com.fenvaro.lib.cameracompat.CooCamera;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;
import cn.fenvaro.tools.soundmeter.testing.Microphone;

/** The camera screen on the camera stand-in: live watermark, photo, video, controls. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
        shadows = {Microphone.class, CameraActivityTest.Places.class})
public class CameraActivityTest {
    /** The address lookup: every Geocoder answers the place the test set. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so every Geocoder shadow returns what a test last set; the empty list means no
         * address is found.
         */
        static List<Address> answer = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The coordinates and the max count are ignored.
            return answer;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<CameraActivity> controller;
    private CameraActivity camera;

    @Before
    public void setUp() throws Exception {
        // Granted before the activity is built, so setup opens the camera instead of showing the
        // permission dialog that the denial test expects.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The 1000 passed here is the sample peak that the video test later reads back as about 60
        // dB.
        Microphone.feed(Microphone.writeWav(new File(app.getCacheDir(), "in.wav"), 1000));
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        camera = controller.get();
        // Lets the camera open and the first watermark refresh run on the paused main looper.
        idle(300);
    }

    @After
    public void tearDown() {
        // Without this, a state of 1 or a level from one test would leak into the next test's "--"
        // expectation.
        RecorderService.state = 0;
        RecorderService.currentDb = 0;
    }

    private static void idle(long ms) {
        // Advances Robolectric's clock and runs tasks due within the window; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) camera.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        tap(camera.findViewById(id));
    }

    private static void tap(View view) {
        // Idling first lets UI work posted by earlier steps finish before the click.
        idle(400);
        try {
            Thread.sleep(310); // past the shared click rate limit, kept on the wall clock
        } catch (InterruptedException e) {
            // The interrupt becomes an unchecked failure, so callers need not declare
            // InterruptedException.
            throw new IllegalStateException(e);
        }
        view.performClick();
    }

    @Test
    public void previewShowsTheLiveWatermark() {
        View frame = camera.findViewById(R.id.camera_preview_root_layout);
        // The preview frame must be 4:3 tall; for example, a 720 px wide frame must be 960 px
        // high.
        assertEquals(frame.getWidth() * 4 / 3, frame.getHeight());
        // With the reset state of 0, the level shows "--" instead of a number.
        assertEquals("--", text(R.id.water_mark_tv_current_db));
        // The pattern is slash-separated two-digit date fields, two spaces, then HH:MM:SS with no
        // suffix, unlike the 12-hour form checked later.
        assertTrue(text(R.id.water_mark_tv_time).matches("\\d\\d/\\d\\d/\\d\\d  \\d\\d:\\d\\d:\\d\\d"));

        RecorderService.state = 1;
        RecorderService.currentDb = 95;
        RecorderService.maxValue = 97;
        // 400 ms of looper time covers at least one watermark refresh, which picks up the
        // service's 95 and 97.
        idle(400);
        assertEquals("95", text(R.id.water_mark_tv_current_db));
        assertEquals("97", text(R.id.water_mark_tv_max_db));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.water_mark_ll_warning).getVisibility());
        // no orientation reading yet (-1): the watermark stays upright
        assertEquals(0f, camera.findViewById(R.id.water_mark_cl_start_top).getRotation(), 0f);

        // After destroy the views still exist, so reading them shows whether the refresh loop kept
        // writing.
        controller.pause().stop().destroy();
        idle(1000);
        String shown = text(R.id.water_mark_tv_current_db);
        RecorderService.currentDb = 50;
        idle(1000);
        assertEquals(shown, text(R.id.water_mark_tv_current_db)); // the refresh loop ended with the screen
    }

    private Intent nextPreview() {
        ShadowActivity.IntentForResult next =
                shadowOf(camera).getNextStartedActivityForResult();
        assertNotNull(next);
        // The preview is started for result with code 166; tests pass this same intent back
        // through receiveResult.
        assertEquals(166, next.requestCode);
        assertEquals(CameraPreviewActivity.class.getName(), next.intent.getComponent().getClassName());
        return next.intent;
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, not inherited
        // ones.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        // Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment.
        return (T) f.get(owner);
    }

    private static boolean inside(View view, int ancestorId) {
        // Walks up the parents until one is not a View, which ends the loop at the top of the
        // hierarchy; the view itself is never checked.
        for (Object p = view.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (((View) p).getId() == ancestorId) return true;
        }
        return false;
    }

    @Test
    public void shutterSavesTheWatermarkedPhotoAndThePreviewShowsIt() throws Exception {
        RecorderService.state = 1;
        RecorderService.currentDb = 65;
        idle(400);
        tap(R.id.camera_iv_camera_operation);
        idle(300);
        Intent preview = nextPreview();
        assertTrue(preview.getBooleanExtra("enter_camera_preview_is_photo", false));
        Bitmap photo = BitmapFactory.decodeFile(preview.getStringExtra("enter_camera_preview_filepath"));
        assertEquals(1080, photo.getWidth());
        assertEquals(1440, photo.getHeight());
        int marked = 0; // the stand-in's frame is plain grey; the watermark's white text is not
        // Every fourth pixel in both directions gives 270 × 360 = 97,200 samples; more than 20
        // with a red channel above 200 shows the text was drawn.
        for (int x = 0; x < photo.getWidth(); x += 4) {
            for (int y = 0; y < photo.getHeight(); y += 4) {
                if (Color.red(photo.getPixel(x, y)) > 200) marked++;
            }
        }
        assertTrue(marked > 20);

        // Builds the preview screen from the same intent, to check that it loads the saved file.
        CameraPreviewActivity shown = Robolectric.buildActivity(CameraPreviewActivity.class, preview).setup().get();
        ImageView image = shown.findViewById(R.id.camera_preview_iv_photo);
        assertEquals(View.VISIBLE, image.getVisibility());
        // An intrinsic width of 1080 shows the full-size bitmap was decoded.
        assertEquals(1080, image.getDrawable().getIntrinsicWidth());

        tap(shown.findViewById(R.id.camera_preview_iv_save_cancel));
        assertTrue(shown.isFinishing());
        File dir = camera.getExternalFilesDir("TemporaryFile");
        // Returning RESULT_CANCELED for the preview request is what the test expects to remove the
        // "TemporaryFile" folder.
        shadowOf(camera).receiveResult(preview, Activity.RESULT_CANCELED, null);
        // The removal needs real time as well as looper time, so each of up to 100 rounds does
        // both, about 2 s at most.
        for (int i = 0; i < 100 && dir.exists(); i++) {
            idle(20);
            Thread.sleep(20);
        }
        assertTrue(!dir.exists()); // the discarded photo is gone
    }

    @Test
    public void videoRecordsWithTheWatermarkPausesResumesAndStopsIntoThePreview() throws Exception {
        // Sets the "vibrate" preference to 50; the warning assertion below relies on this
        // threshold.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("vibrate", 50f).commit();
        tap(R.id.camera_tv_video);
        idle(300);
        assertEquals(camera.getString(R.string.video), text(R.id.camera_tv_is_show_photo));
        tap(R.id.camera_iv_camera_operation);
        // One simulated second lets recording start and the camera's own level reach the
        // watermark.
        idle(1000);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_cl_nav_bar_recording_video).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.camera_cl_nav_bar_camera).getVisibility());
        // a peak of 1000 is 20*log10(1000) = 60 dB, which the smoothed reading nears
        int db = Integer.parseInt(text(R.id.water_mark_tv_current_db));
        // The accepted range 55 to 61 allows for the smoothed reading still climbing toward 60.
        assertTrue(db >= 55 && db <= 61);
        // the warning follows the camera's level, above the 50 dB threshold (the meter reads 0)
        assertEquals(View.VISIBLE, camera.findViewById(R.id.water_mark_ll_warning).getVisibility());
        // A non-null waterMarkBitmap on the renderer shows the watermark was handed to the video
        // path.
        Bitmap pushed = field(field(camera, "renderer"), "waterMarkBitmap");
        assertNotNull(pushed);

        tap(R.id.camera_iv_recording_video_operation); // pause
        String paused = text(R.id.camera_tv_record_time);
        idle(1500);
        // The recording time must not move during 1.5 s of pause, and must move after the same
        // wait once resumed.
        assertEquals(paused, text(R.id.camera_tv_record_time));
        tap(R.id.camera_iv_recording_video_operation); // resume
        idle(1500);
        assertNotEquals(paused, text(R.id.camera_tv_record_time));

        tap(R.id.camera_iv_recording_video); // stop
        idle(100);
        Intent preview = nextPreview();
        // The default here is true, so a missing extra fails instead of passing as false.
        assertEquals(false, preview.getBooleanExtra("enter_camera_preview_is_photo", true));
        File video = new File(preview.getStringExtra("enter_camera_preview_filepath"));
        assertTrue(video.getName().endsWith(".mp4"));
        assertTrue(video.length() > 0);
        assertEquals(View.GONE, camera.findViewById(R.id.camera_cl_nav_bar_recording_video).getVisibility());
    }

    @Test
    public void cancelDiscardsTheRecording() throws Exception {
        tap(R.id.camera_tv_video);
        tap(R.id.camera_iv_camera_operation);
        idle(1000);
        File dir = camera.getExternalFilesDir("TemporaryFile");
        // While recording, the video file already sits in the "TemporaryFile" folder.
        assertTrue(dir.list().length > 0);
        tap(R.id.camera_iv_recording_video_cancel);
        // Only real time is waited here; the check is that the folder itself disappears.
        for (int i = 0; i < 100 && dir.exists(); i++) Thread.sleep(20);
        assertTrue(!dir.exists());
        // Cancel must not start the preview screen.
        assertNull(shadowOf(camera).getNextStartedActivityForResult());
    }

    @Test
    public void leavingTheScreenOrLosingAudioFocusStopsTheRecording() throws Exception {
        tap(R.id.camera_tv_video);
        tap(R.id.camera_iv_camera_operation);
        idle(1000);
        controller.pause();
        // Pausing stops the recording, but the preview starts only after the resume below.
        assertNull(shadowOf(camera).getNextStartedActivityForResult());
        controller.resume();
        idle(300);
        assertTrue(new File(nextPreview().getStringExtra("enter_camera_preview_filepath")).exists());

        tap(R.id.camera_iv_camera_operation);
        idle(1000);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_cl_nav_bar_recording_video).getVisibility());
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Takes the listener from the activity's last audio focus request and sends it a permanent
        // focus loss.
        shadowOf(audio).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle(100);
        assertEquals(View.GONE, camera.findViewById(R.id.camera_cl_nav_bar_recording_video).getVisibility());
        // The focus loss also ends in a started preview with request code 166.
        nextPreview();
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxxhdpi")
    public void cameraOpensWhenNoPreviewSizeIsAsTallAsTheScreenIsWide() {
        // 1440 px wide: only the 4032x3024 picture size is that tall, no preview size is
        View frame = camera.findViewById(R.id.camera_preview_root_layout);
        // Even with no preview size as tall as the screen is wide, the frame keeps 4:3: 1440 px
        // wide gives 1920 px tall.
        assertEquals(frame.getWidth() * 4 / 3, frame.getHeight());
    }

    @Test
    public void videoModeRecordsWhenOnlySixteenNineVideoSizesQualify() throws Exception {
        // The map is the activity's own field, so removing an entry changes what the activity sees
        // when recording starts.
        Map<?, ?> videoSizes = field(camera, "videoSizesByRatio");
        videoSizes.remove(AspectRatio.FourThree); // a device whose tall enough video sizes are all 16:9
        tap(R.id.camera_tv_video);
        tap(R.id.camera_iv_camera_operation);
        idle(1000);
        // Recording still starts with only the remaining ratios.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_cl_nav_bar_recording_video).getVisibility());
    }

    @Test
    public void modeFlipAndTorch() throws Exception {
        tap(R.id.camera_iv_flash);
        CooCamera device = field(camera, "cooCamera");
        // The cast to Object selects assertEquals(Object, Object) for the enum comparison.
        assertEquals((Object) CameraCapabilities.FlashMode.TORCH, field(device.getSettings(), "flashMode"));
        tap(R.id.camera_iv_flash);
        assertEquals((Object) CameraCapabilities.FlashMode.OFF, field(device.getSettings(), "flashMode"));

        tap(R.id.camera_iv_flip);
        // After one flip the flash button is disabled; a second flip enables it again.
        assertTrue(!camera.findViewById(R.id.camera_iv_flash).isEnabled());
        tap(R.id.camera_iv_flip);
        assertTrue(camera.findViewById(R.id.camera_iv_flash).isEnabled());

        tap(R.id.camera_tv_video);
        // In video mode the photo tab shows and the video tab hides, so the mode switch is a swap
        // of the two.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_tv_photo).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.camera_tv_video).getVisibility());
        tap(R.id.camera_tv_photo);
        assertEquals(camera.getString(R.string.photo), text(R.id.camera_tv_is_show_photo));
    }

    @Test
    public void fourLayoutsAndTheSettingsDialog() {
        tap(R.id.camera_iv_camera_layout);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_cl_water_mark_layout).getVisibility());
        // The first layout places the level inside the top-start group; layout three moves it to
        // the bottom-start group.
        assertTrue(inside(camera.findViewById(R.id.water_mark_tv_current_db), R.id.water_mark_cl_start_top));
        tap(R.id.camera_iv_water_mark_layout_three);
        assertTrue(inside(camera.findViewById(R.id.water_mark_tv_current_db), R.id.water_mark_cl_start_bottom));
        tap(R.id.camera_iv_water_mark_hide);
        assertEquals(View.GONE, camera.findViewById(R.id.camera_cl_water_mark_layout).getVisibility());

        tap(R.id.camera_iv_show_setting);
        // The dialog opened by the settings tap is the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.dialog_water_mark_setting_cb_current_db)).setChecked(false);
        ((RadioButton) dialog.findViewById(R.id.dialog_water_mark_setting_rb_time_12)).setChecked(true);
        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone where it is now 15:xx, so a 12-hour clock must read 03
            int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
            // For example, at 09:xx UTC the offset is (15 - 9 + 24) % 24 = 6, and in GMT+6 it is
            // 15:xx.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + ((15 - utcHour + 24) % 24)));
            // OK is pressed while the zone is changed, so the time label is formatted in it.
            dialog.findViewById(R.id.dialog_water_mark_setting_tv_ok).performClick();
            // The first argument is the failure message, so a mismatch prints the actual label.
            assertTrue(text(R.id.water_mark_tv_time), text(R.id.water_mark_tv_time).matches(".*  03:\\d\\d:\\d\\d \\S+"));
        } finally {
            // Restores the default zone so later tests format time as before.
            TimeZone.setDefault(zone);
        }
        // INVISIBLE rather than GONE: the unchecked value is hidden but still keeps its space.
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.water_mark_tv_current_db).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.water_mark_tv_max_db).getVisibility());
    }

    @Test
    public void locationIsFoundOnTapShownAndEdited() throws Exception {
        Address address = new Address(Locale.FRANCE);
        address.setLocality("Paris");
        address.setThoroughfare("Rue de Rivoli");
        Places.answer = Collections.singletonList(address);
        // Location permission, location services and the network provider are all enabled, so the
        // tap can request a network fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        tap(R.id.water_mark_iv_location);
        // Lets the location request register before the fix is simulated.
        idle(100);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(48.86);
        fix.setLongitude(2.33);
        fix.setTime(System.currentTimeMillis());
        // Elapsed-realtime nanos are set to the current value so the fix counts as fresh.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        // The address lookup needs real time, so each of up to 200 rounds sleeps 10 ms and idles
        // 10 ms until "Paris" shows.
        for (int i = 0; i < 200 && !text(R.id.water_mark_tv_location).contains("Paris"); i++) {
            Thread.sleep(10);
            idle(10);
        }
        // Locality and thoroughfare are joined by a newline.
        assertEquals("Paris\nRue de Rivoli", text(R.id.water_mark_tv_location));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.water_mark_tv_location).getVisibility());

        tap(R.id.water_mark_tv_location);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_location_et_name)).setText("Louvre");
        dialog.findViewById(R.id.dialog_location_tv_ok).performClick();
        idle(100);
        // The edited name is shown after a U+3000 ideographic space.
        assertEquals("\u3000Louvre", text(R.id.water_mark_tv_location));
    }

    @Test
    public void missingPermissionsAreAskedWithCode103() {
        // Denied before a second activity is built; the one from setUp is replaced.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        camera = controller.get();
        idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CameraPermissionDialog);
        dialog.findViewById(R.id.dialog_camera_permission_tv_authorize).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        assertEquals(103, asked.requestCode);
        // Both permissions are requested together, in this order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(asked.requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The two zeros are PERMISSION_GRANTED; after this callback the shutter works and a
        // preview is started.
        camera.onRequestPermissionsResult(103, asked.requestedPermissions, new int[]{0, 0});
        tap(R.id.camera_iv_camera_operation);
        idle(300);
        nextPreview();
    }
}

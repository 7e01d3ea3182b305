/*
 * Checks the watermark view under Robolectric with native drawing. A helper builds, configures and
 * lays out the view at a fixed 360 by 480 size. One test feeds levels through updateValues and
 * reads back the text views and the warning row. The other renders the view with captureBitmap
 * upright, turned and flipped, then passes a bitmap to BitmapSaver. The first test writes the
 * static RecorderService.currentDb, which tearDown puts back to 0 so later tests start from no
 * level.
 */
package cn.fenvaro.tools.soundmeter.camera.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cn.fenvaro.tools.soundmeter.R;
import cn.fenvaro.tools.soundmeter.recordmanager.RecorderService;
import utils.BitmapSaver;

/** The watermark shows the camera's levels, warns when too loud, and is drawn out for a photo. */
@RunWith(RobolectricTestRunner.class)

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaterMarkViewTest {

    private WaterMarkView laidOut(Activity activity) {
        WaterMarkView view = new WaterMarkView(activity);
        view.inflateLayout(1, false);
        view.configure(true, true, true, true, 0, true, 0, true, true, "Paris", false);
        // The exact measure specs and the matching layout fix the view at 360 by 480, and the
        // bitmap sizes asserted below follow from these numbers, so a change here must change
        // those assertions too.
        view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 360, 480);
        return view;
    }

    @After
    public void tearDown() {
        RecorderService.currentDb = 0;
    }

    @Test
    public void levelsShowAndTheWarningFollowsTheThreshold() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // A threshold of 80 under the "vibrate" key: the level 85 below lies above it and should
        // show the warning, and 70 lies below it and should hide it.
        prefs.edit().putFloat("vibrate", 80f).apply();
        WaterMarkView view = laidOut(activity);

        view.resetValues();
        // After resetValues the current level reads "--" rather than a number.
        assertEquals("--", ((TextView) view.findViewById(R.id.water_mark_tv_current_db)).getText().toString());

        // The static level is set to the same value that updateValues receives, so both inputs the
        // test controls agree.
        RecorderService.currentDb = 85;
        view.updateValues(prefs, 85.6f, 60f, 40f, 90f, false);
        // 85.6 is shown as "85", so the expected text is cut to a whole number, not rounded.
        assertEquals("85", ((TextView) view.findViewById(R.id.water_mark_tv_current_db)).getText().toString());
        assertEquals("90", ((TextView) view.findViewById(R.id.water_mark_tv_max_db)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.water_mark_ll_warning).getVisibility());

        RecorderService.currentDb = 70;
        view.updateValues(prefs, 70f, 60f, 40f, 90f, false);
        assertEquals(View.GONE, view.findViewById(R.id.water_mark_ll_warning).getVisibility());
    }

    @Test
    public void watermarkIsDrawnOutTurnedWithTheDeviceAndSaved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WaterMarkView view = laidOut(activity);
        view.updateValues(PreferenceManager.getDefaultSharedPreferences(activity), 65f, 60f, 50f, 70f, false);

        Bitmap upright = view.captureBitmap(0, false);
        assertEquals(360, upright.getWidth());
        assertEquals(480, upright.getHeight());
        boolean drawn = false;
        // Steps of 2 sample every other pixel in each direction, and the search stops at the first
        // pixel that is not fully transparent, so this only shows that something was drawn.
        for (int x = 0; x < 360 && !drawn; x += 2) {
            for (int y = 0; y < 480 && !drawn; y += 2) {
                drawn = Color.alpha(upright.getPixel(x, y)) != 0;
            }
        }
        assertTrue(drawn);

        Bitmap turned = view.captureBitmap(90, false);
        // A 90 degree turn swaps the sides: 360 by 480 becomes 480 by 360.
        assertEquals(480, turned.getWidth());
        assertEquals(360, turned.getHeight());
        // For the GL renderer the picture is mirrored top to bottom.
        Bitmap flipped = view.captureBitmap(0, true);
        // With a height of 480, row 470 mirrors to 479 - 470 = 9, so the flip runs over the full
        // height.
        assertEquals(upright.getPixel(10, 470), flipped.getPixel(10, 9));

        // Only a non-null result from save is checked.
        assertNotEquals(null, BitmapSaver.save(activity, upright, "IMG_w.png", false));
    }
}

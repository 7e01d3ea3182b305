/*
 * Writes the isLight preference, builds MainlandPrivacyActivity and checks the status bar and text
 * colours it applies in the light and the dark style. It also checks that the toolbar's back arrow
 * finishes the page.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import cn.fenvaro.tools.soundmeter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The offline privacy page in the light and the dark style; the back arrow closes it. */
@RunWith(RobolectricTestRunner.class)
public class MainlandPrivacyActivityTest {

    private static MainlandPrivacyActivity open(boolean light) {
        // commit() writes synchronously, so the preference is stored before setup() creates the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("isLight", light).commit();
        return Robolectric.buildActivity(MainlandPrivacyActivity.class).setup().get();
    }

    @Test
    public void lightPageKeepsLayoutColoursAndBackArrowCloses() {
        MainlandPrivacyActivity page = open(true);
        int lightBg = page.getResources().getColor(R.color.light_background_content);
        assertEquals(lightBg, page.getWindow().getStatusBarColor());
        assertEquals(page.getResources().getColor(R.color.light_text_color),
                ((TextView) page.findViewById(R.id.tv_privacy_one)).getCurrentTextColor());

        Toolbar toolbar = page.findViewById(R.id.toolbar);
        // Toolbar creates its navigation arrow as an ImageButton child without a layout id, so the
        // loop finds it by type and clicks it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(page.isFinishing());
    }

    @Test
    public void darkPageRecoloursBarsAndText() {
        MainlandPrivacyActivity page = open(false);
        // In the dark style the status bar takes the dark background colour and these texts turn
        // white, whereas the light page keeps its layout colours.
        assertEquals(page.getResources().getColor(R.color.dark_background_content),
                page.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.tv_privacy_ten_des)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) page.findViewById(R.id.tv_privacy_title)).getCurrentTextColor());
    }
}

/*
 * Checks the Pro upgrade screen in one Robolectric activity: its intro text, the size of its
 * header image, that each of its two purchase views starts a VIEW intent to a market link, and
 * that the back icon finishes the screen.
 */
package cn.fenvaro.tools.soundmeter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.fenvaro.tools.soundmeter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Pro page: both buttons open the Pro package's store page; back closes. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsActivityTest {

    @Test
    public void buttonsOpenTheProStorePageAndBackCloses() {
        RemoveAdsActivity page = Robolectric.buildActivity(RemoveAdsActivity.class).setup().get();
        assertEquals(page.getString(R.string.pro_version_purchase_des_pro),
                ((TextView) page.findViewById(R.id.pro_tv_intro)).getText().toString());
        // A height above zero shows the header image was given a size when the screen was set up.
        assertTrue(page.findViewById(R.id.appCompatImageView).getLayoutParams().height > 0);

        for (int id : new int[] {R.id.pro_ll_price, R.id.purchase_layout}) {
            page.findViewById(id).performClick();
            Intent store = shadowOf(page).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The link must begin with this exact market prefix and also carry SoundMeter1 further
            // on; the data string is the failure message, so a wrong link shows in the report.
            assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=com.example.noisedetector.pro&"));
            assertTrue(store.getDataString(), store.getDataString().contains("SoundMeter1"));
        }
        page.findViewById(R.id.back_iv).performClick();
        assertTrue(page.isFinishing());
    }
}

/*
 * Robolectric tests for FormatHelper's time, decibel and level texts and for FileSizeCalculator's
 * size strings. The level test sets a real TextView and compares its text with string resources.
 * The size test builds a temporary folder holding a 1024-byte file and a 512-byte file in a
 * subfolder.
 */
package app.storage;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import cn.fenvaro.tools.soundmeter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The time, decibel, level and size rules that every screen's digits rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormatRulesTest {

    @Test
    public void timeIsMinutesAndSecondsWithHoursOnlyWhenReached() {
        assertEquals("00:00", FormatHelper.formatTime(0));
        assertEquals("02:05", FormatHelper.formatTime(125));
        // Seconds may also be passed as a String; 3725 s is 1 h 2 min 5 s.
        assertEquals("01:02:05", FormatHelper.formatTime("3725"));
        // 90,000 s is 25 hours, and hours are not wrapped at 24.
        assertEquals("25:00:00", FormatHelper.formatTime(90000));
        // The long form gives 00:00 for 12, where 12 whole seconds would show as 00:12.
        assertEquals("00:00", FormatHelper.formatTime(12L));
    }

    @Test
    public void decibelHasOneDecimal() {
        // One decimal place is kept, and values under 1 keep their leading zero.
        assertEquals("65.4", FormatHelper.formatDecibel(65.43f));
        assertEquals("0.3", FormatHelper.formatDecibel(0.3f));
    }

    @Test
    public void levelTextBandsAreTenDecibelsWide() {
        Context context = RuntimeEnvironment.getApplication();
        TextView view = new TextView(context);
        // Each pair is a level in dB and its expected string. 29 is still in the 20 band, 119
        // falls in the 110 band, and 130 stays in the top 120 band.
        int[][] bands = {{0, R.string.level_20}, {29, R.string.level_20}, {30, R.string.level_30},
                {89, R.string.level_80}, {90, R.string.level_90}, {119, R.string.level_110},
                {130, R.string.level_120}};
        for (int[] band : bands) {
            FormatHelper.setLevelText(context, view, band[0]);
            assertEquals("at " + band[0] + " dB", context.getString(band[1]), view.getText().toString());
        }
    }

    @Test
    public void sizesOfFilesAndFoldersInEachUnit() throws Exception {
        File dir = Files.createTempDirectory("sizes").toFile();
        File sub = new File(dir, "sub");
        sub.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a"))) {
            out.write(new byte[1024]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(sub, "b"))) {
            out.write(new byte[512]);
        }
        // The folder size includes the subfolder: 1024 + 512 = 1536. Unit 1 gives it in bytes and
        // unit 2 gives 1536 / 1024 = 1.50.
        assertEquals("1536.00", FileSizeCalculator.getFileSize(dir.getPath(), 1));
        assertEquals("1.50", FileSizeCalculator.getFileSize(dir.getPath(), 2));
        assertEquals("0.50", FileSizeCalculator.getFileSize(new File(sub, "b").getPath(), 2));
        // At two decimals, 1536 bytes in unit 5 shows as 0.00.
        assertEquals("0.00", FileSizeCalculator.getFileSize(dir.getPath(), 5));
        File missing = new File(dir, "missing");
        assertEquals("0.00", FileSizeCalculator.getFileSize(missing.getPath(), 1));
        // After the call the missing path exists, so asking for its size creates it.
        assertEquals(true, missing.exists());
    }
}

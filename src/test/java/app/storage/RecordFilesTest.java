/*
 * Robolectric tests for RecordFiles naming and paths and for ToastHelper. Each test gets the app's
 * default SharedPreferences, where record_format chooses the extension. Record names carry the
 * current day and a counter, and temporary segments are numbered files in the cache folder.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Where recordings and their segments go and how they are named, per the record_format setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordFilesTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static void touch(String path) throws Exception {
        // createNewFile must return true, so the file did not exist beforehand.
        assertTrue(new File(path).createNewFile());
    }

    @Test
    public void extensionFollowsRecordFormat() {
        // With no record_format set, the extension is .amr.
        assertEquals(".amr", RecordFiles.getRecordExtension(prefs));
        prefs.edit().putString("record_format", "mp3").commit();
        assertEquals(".mp3", RecordFiles.getRecordExtension(prefs));
        prefs.edit().putString("record_format", "3gpp").commit();
        assertEquals(".3gpp", RecordFiles.getRecordExtension(prefs));
    }

    @Test
    public void recordsAreNamedByDayAndCountedPastExistingFilesOfAnyFormat() throws Exception {
        // The same day pattern the expected names use.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String first = RecordFiles.getUniqueFileName(context, "Recording");
        assertEquals("Recording_" + day + "_1", first);
        String path = RecordFiles.getRecordFilePath(context, first, ".3gpp");
        assertEquals(new File(context.getExternalFilesDir("sound_meter"), first + ".3gpp").getPath(), path);
        touch(path);
        // A .3gpp file with the first name is enough to push the counter to 2, even without asking
        // for that extension.
        assertEquals("Recording_" + day + "_2", RecordFiles.getUniqueFileName(context, "Recording"));
    }

    @Test
    public void segmentsTakeTheLowestFreeNumberAndAreDeletedUpToTheFirstGap() throws Exception {
        String cache = RecordFiles.getCacheDirPath(context);
        // With no segments yet, numbering starts at 1.
        assertEquals(cache + "/TemporaryFile_1.amr", RecordFiles.getTempFilePath(context, ".amr"));
        touch(cache + "/TemporaryFile_1.amr");
        touch(cache + "/TemporaryFile_2.amr");
        touch(cache + "/TemporaryFile_4.amr");
        touch(cache + "/TemporaryFile_1.mp3");
        // 1 and 2 exist, so the free 3 is chosen before 4; the .mp3 file does not affect .amr
        // numbers.
        assertEquals(cache + "/TemporaryFile_3.amr", RecordFiles.getTempFilePath(context, ".amr"));

        // With the default .amr format, numbers 1 and 2 are deleted and deletion stops at the
        // missing 3. File 4 is kept and the .mp3 file is untouched.
        RecordFiles.deleteTemporaryFiles(context, prefs);

        assertFalse(new File(cache, "TemporaryFile_1.amr").exists());
        assertFalse(new File(cache, "TemporaryFile_2.amr").exists());
        assertTrue(new File(cache, "TemporaryFile_4.amr").exists());
        assertTrue(new File(cache, "TemporaryFile_1.mp3").exists());
    }

    @Test
    public void renamingAMissingRecordingGivesNoPath() {
        String missing = RecordFiles.getRecordFilePath(context, "Gone", ".amr");
        // Renaming a source that does not exist returns null.
        assertNull(RecordFiles.renameFile(context, missing, "Kept"));
    }

    @Test
    public void aToastFromAWorkerThreadShowsAndTheWorkerGoesOn() throws Exception {
        // Cleared so a toast left over from another test does not affect this one.
        ToastHelper.toast = null;
        Thread worker = new Thread(() -> ToastHelper.showToast(context, "Saved"));
        // As a daemon, a stuck worker cannot keep the test JVM alive. The join with a timeout
        // checks that showToast does not block the worker.
        worker.setDaemon(true);
        worker.start();
        worker.join(5000);
        assertFalse(worker.isAlive());
        // The toast is only shown once the main looper runs the work posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}

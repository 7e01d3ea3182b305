/*
 * Stores one titled record and one untitled record, then checks HistoryTitles.hasHistoryTitle
 * against exact titles. Matching is case-sensitive, and the null title does not count as an empty
 * string.
 */
package app.storage;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.fenvaro.tools.soundmeter.models.History;
import cn.fenvaro.tools.soundmeter.models.HistoryModel;

import com.google.gson.Gson;

import database.HistoryDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rename dialog's duplicate check reads the stored records' titles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HistoryTitlesTest {

    private static void store(Context context, String title) {
        History history = new History();
        history.setTitle(title);
        // The start time is fixed and is not checked here.
        history.setStartTime(1_700_000_000_000L);
        HistoryModel model = new HistoryModel();
        model.setHistoryJson(new Gson().toJson(history));
        HistoryDatabase.getInstance(context).insertHistory(model);
    }

    @Test
    public void aStoredTitleIsTakenAndAnUntitledRecordTakesNone() {
        Context context = RuntimeEnvironment.getApplication();
        store(context, "Street");
        store(context, null);
        assertTrue(HistoryTitles.hasHistoryTitle(context, "Street"));
        // "street" does not match "Street", and the untitled record does not make the empty string
        // count as taken.
        assertFalse(HistoryTitles.hasHistoryTitle(context, "street"));
        assertFalse(HistoryTitles.hasHistoryTitle(context, ""));
    }
}

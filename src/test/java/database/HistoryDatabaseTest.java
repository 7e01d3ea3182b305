/*
 * Tests the HistoryDatabase singleton that the history list, detail screen, recorder and restore
 * use. An id of 0 lets the store assign one after the highest taken, an explicit id is kept, and
 * getAllHistory lists newest first. Inserting a taken id returns -1 and leaves the row as it was.
 * Update and delete act on the id passed in. The second test expects ids 1 and 2 from its first
 * two inserts, so it relies on starting with an empty store.
 */
package database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import cn.fenvaro.tools.soundmeter.models.HistoryModel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The history store's rules that the list, the detail screen, the recorder and restore rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HistoryDatabaseTest {

    /**
     * Id 0 asks the store to choose the id.
     */
    private static HistoryModel model(int id, String json) {
        HistoryModel m = new HistoryModel();
        m.setId(id);
        m.setHistoryJson(json);
        return m;
    }

    @Test
    public void insertAssignsOrKeepsIdsAndListsNewestFirst() {
        Context context = RuntimeEnvironment.getApplication();
        HistoryDatabase db = HistoryDatabase.getInstance(context);
        db.insertHistory(model(0, "{\"a\":1}"));
        db.insertHistory(model(0, "{\"a\":2}"));
        db.insertHistory(model(40, "{\"a\":40}"));
        // Assigned 41, one past the explicit 40, not 3.
        db.insertHistory(model(0, "{\"a\":41}"));

        // A second getInstance call sees the same rows.
        List<HistoryModel> all = HistoryDatabase.getInstance(context).getAllHistory();
        assertEquals(4, all.size());
        assertEquals(41, all.get(0).getId());
        assertEquals("{\"a\":41}", all.get(0).getHistoryJson());
        assertEquals(40, all.get(1).getId());
        assertEquals("{\"a\":40}", db.findById(40).getHistoryJson());
        assertEquals(2, all.get(2).getId());
        assertEquals(1, all.get(3).getId());
        // An id that is already taken is not overwritten.
        assertEquals(-1, db.insertHistory(model(40, "{\"b\":0}")));
        assertEquals("{\"a\":40}", db.findById(40).getHistoryJson());
    }

    @Test
    public void updateWritesThatRowAndDeleteRemovesIt() {
        HistoryDatabase db = HistoryDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.insertHistory(model(0, "{\"t\":\"one\"}"));
        db.insertHistory(model(0, "{\"t\":\"two\"}"));
        // An unknown id gives null rather than throwing.
        assertNull(db.findById(3));

        // The row is chosen by the first argument; the model's own id of 0 is not used for the
        // lookup.
        db.updateHistory(1, model(0, "{\"t\":\"renamed\"}"));
        assertEquals("{\"t\":\"renamed\"}", db.findById(1).getHistoryJson());
        assertEquals("{\"t\":\"two\"}", db.findById(2).getHistoryJson());

        db.deleteHistory(1);
        assertNull(db.findById(1));
        // Only row 2 remains, so the list holds one entry.
        assertEquals(1, db.getAllHistory().size());
        assertEquals(2, db.getAllHistory().get(0).getId());
    }
}
